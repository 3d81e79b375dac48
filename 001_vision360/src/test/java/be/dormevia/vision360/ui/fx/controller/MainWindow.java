package be.dormevia.vision360.ui.fx.controller;

import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;

import be.dormevia.vision360.ClientTestSupport;

import com.sun.javafx.application.HostServicesDelegate;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.HostServices;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;

/**
 * The main window of a client logged in against the stand-in, opened as the program opens it after
 * login (start-up sync, then the workspace). The documents handed to the host (browser, mail
 * client) are recorded instead of opened.
 */
public final class MainWindow {

    public final ClientTestSupport client;
    public final List<String> shownDocuments;

    private MainWindow(ClientTestSupport client) {
        this.client = client;
        this.shownDocuments = recordShownDocuments(client.bean(HostServices.class));
    }

    /**
     * A new local database, the server back to its seed, the user logged in and the main window
     * showing the workspace after the start-up sync.
     */
    public static MainWindow open(String user, String password) throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        MainWindow window = new MainWindow(ClientTestSupport.login(user, password));
        window.client.showMainApplication();
        // the program maximises the window
        onFx(() -> {
            window.client.mainStage().setWidth(1400);
            window.client.mainStage().setHeight(900);
            return null;
        });
        window.waitForNode("the workspace after the start-up sync", "farmTableView");
        return window;
    }

    /**
     * Replaces what HostServices hands the documents to, so that they are recorded.
     */
    public static List<String> recordShownDocuments(HostServices hostServices) {
        List<String> documents = new CopyOnWriteArrayList<>();
        try {
            Field delegate = HostServices.class.getDeclaredField("delegate");
            delegate.setAccessible(true);
            delegate.set(hostServices, new HostServicesDelegate() {
                @Override
                public String getCodeBase() {
                    return "";
                }

                @Override
                public String getDocumentBase() {
                    return "";
                }

                @Override
                public void showDocument(String uri) {
                    documents.add(uri);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return documents;
    }

    public Parent root() {
        return onFx(() -> client.mainStage().getScene().getRoot());
    }

    @SuppressWarnings("unchecked")
    public <T extends Node> T node(String id) {
        return onFx(() -> (T) root().lookup("#" + id));
    }

    public void waitForNode(String what, String id) {
        waitFor(what, () -> client.mainStage().getScene() != null && root().lookup("#" + id) != null);
    }

    /**
     * The visible button showing this text, in the screen or in a dialog it shows (the last one
     * found, that is the one on top).
     */
    public ButtonBase button(String text) {
        return ClientTestSupport.button(root(), text);
    }

    public void click(String text) {
        ClientTestSupport.fire(button(text));
    }

    public void close() {
        client.close();
    }
}
