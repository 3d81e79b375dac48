/*
 * Controller for the admin.fxml view. Its prototype scope gives a new instance for each request to
 * the Spring context, and its initialize has nothing to set up.
 */
package be.dormevia.vision360.ui.fx.controller.admin;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;

import javafx.scene.layout.Pane;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("admin.fxml")
public class AdminFxController extends BaseFxController<Pane> {

    @Override
    public void initialize() {
        // Nothing to do here
    }
}
