package be.dormevia.vision360.ui.fx.controller.designer;

import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.model.designer.DesignElementFx;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import net.rgielen.fxweaver.core.FxControllerAndView;

/**
 * The study designer screen of a logged-in client after a sync with the stand-in, in a window
 * whose root pane hosts the dialogs, as the main window does.
 */
final class DesignerScreen {

    final ClientTestSupport client;
    final StudyDesignerFxController designer;
    final StackPane root;

    private DesignerScreen(ClientTestSupport client, StudyDesignerFxController designer, StackPane root) {
        this.client = client;
        this.designer = designer;
        this.root = root;
    }

    /**
     * A new local database and a server back to its seed, the admin logged in and synced.
     */
    static DesignerScreen open() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport client = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        client.sync();
        FxControllerAndView<StudyDesignerFxController, Pane> loaded = client.load(StudyDesignerFxController.class);
        StackPane root = onFx(() -> {
            StackPane pane = new StackPane(loaded.getView().get());
            loaded.getController().setParentController(new BaseFxController<Pane>() {
                @Override
                public void initialize() {
                }

                @Override
                protected StackPane getDialogStackPane() {
                    return pane;
                }
            });
            client.mainStage().setScene(new Scene(pane, 1400, 900));
            client.mainStage().show();
            return pane;
        });
        DesignerScreen screen = new DesignerScreen(client, loaded.getController(), root);
        waitFor("the catalog tree", () -> screen.designer.treeView.getRoot() != null && !screen.designer.treeView.isDisabled());
        return screen;
    }


    /**
     * The tree item reached through the given labels, from the catalog's sections down.
     */
    TreeItem<DesignElementFx> item(String... labels) {
        return onFx(() -> {
            TreeItem<DesignElementFx> current = designer.treeView.getRoot();
            for (String label : labels) {
                current = current.getChildren().stream()
                        .filter(child -> label.equals(child.getValue().getTreeItemName().get()))
                        .findFirst()
                        .orElseThrow(() -> new AssertionError("No tree item " + label + " in " + Arrays.toString(labels)));
            }
            return current;
        });
    }

    /**
     * Selects the element, which opens its editor.
     */
    void select(String... labels) {
        TreeItem<DesignElementFx> item = item(labels);
        onFx(() -> {
            designer.treeView.getSelectionModel().select(item);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        return onFx(() -> (T) root.lookup("#" + id));
    }

    /**
     * The button showing this text, in the screen or in a dialog it shows.
     */
    ButtonBase button(String text) {
        return ClientTestSupport.button(root, text);
    }

    void click(String text) {
        fire(button(text));
    }

    void close() {
        client.close();
    }
}
