/*
 * Spring-managed JavaFX controller bound to workspace.fxml; prototype scope gives each lookup from
 * the Spring context its own controller instance.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;

import javafx.scene.layout.Pane;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("workspace.fxml")
public class WorkspaceFxController extends BaseFxController<Pane> {

    /**
     * Left empty because the workspace view needs no setup.
     */
    @Override
    public void initialize() {

    }
}
