/*
 * Exposes the application version, read from the "version" key in classpath version.properties,
 * which the main window shows in its footer.
 */
package be.dormevia.vision360.ui.fx.controller;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;

@PropertySource("classpath:version.properties")
public class VersionController {

    @Value("${version}")
    private String version;

    public String getCurrentVersion() {
        return version;
    }

}
