/*
 * A base pane for FXML-backed components. loadView loads the given FXML with this pane as both
 * root and controller, resolves the path against the runtime subclass, and rethrows IOException as
 * an unchecked exception.
 */
package be.dormevia.vision360.ui.fx.component;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

public class Vision360PaneComponent extends AnchorPane {


    protected void loadView(final String viewPath) {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(viewPath));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (final IOException exception) {
            throw new RuntimeException(exception);
        }
    }
}
