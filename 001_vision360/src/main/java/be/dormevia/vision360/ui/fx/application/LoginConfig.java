/*
 * Minimal Spring configuration used alone for the login-window context. It is also imported by
 * ApplicationFxConfig. It brings in the FX weaver, the anonymous HTTP executor, the connectivity
 * service and the login and version controllers, and it creates the application state.
 */
package be.dormevia.vision360.ui.fx.application;

import be.dormevia.vision360.ui.fx.controller.LoginPageFxController;
import be.dormevia.vision360.ui.fx.controller.VersionController;
import be.dormevia.vision360.ui.fx.executor.AnonymousHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.service.InternetConnectionService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.fx.state.ApplicationStateImpl;

import net.rgielen.fxweaver.spring.SpringFxWeaver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({SpringFxWeaver.class,
        AnonymousHttpTaskExecutor.class,
        InternetConnectionService.class,
        LoginPageFxController.class,
        VersionController.class})
public class LoginConfig {

    // The state is created here because the component scan in ApplicationFxConfig excludes every
    // ApplicationState type.
    @Bean
    ApplicationState applicationState() {
        return new ApplicationStateImpl();
    }
}
