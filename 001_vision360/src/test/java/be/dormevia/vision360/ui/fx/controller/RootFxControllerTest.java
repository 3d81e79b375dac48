/*
 * Tests the main window opened through MainWindow, which gives each test a new home, a server
 * reset to its seed and a logged-in user. Each test opens its own window because the user differs.
 * After each test the window is closed and ClientTestSupport.server() is called, so that the next
 * test finds the server running even when this one stopped it. Menu entries are read and fired
 * from the JFXNodesList with id menuList on the JavaFX thread, and the server status light is
 * clicked through a synthetic mouse event. Results are checked through node lookups,
 * ApplicationState flags and the e-mails the server has received.
 */
package be.dormevia.vision360.ui.fx.controller;

import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.jfoenix.controls.JFXNodesList;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Circle;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The main window: switching screens, the central server's status, exiting and
 * sending the logs by e-mail from the sync screen.
 */
class RootFxControllerTest {

    private MainWindow window;

    @AfterEach
    void close() {
        window.close();
        // Brings the server back for the next test, after checkTheCentralServerThenExit has
        // stopped it.
        ClientTestSupport.server();
    }

    @Test
    void switchScreensFromTheMenu() throws Exception {
        window = MainWindow.open(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        // The menu lists its "Menu" header first, then the screens and Quitter, in this order.
        assertEquals(List.of("Menu", "Espace de travail", "Synchronisation", "Quitter"), menu());

        menu("Synchronisation");
        window.waitForNode("the sync screen", "syncButton");
        // The screens replace each other: the sync screen's button is present and the workspace
        // table is gone.
        assertNull(window.node("farmTableView"));

        menu("Espace de travail");
        window.waitForNode("the workspace", "farmTableView");
        assertNull(window.node("syncButton"));
    }

    @Test
    void checkTheCentralServerThenExit() throws Exception {
        window = MainWindow.open(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        // Logging in as admin adds the administration and study-configuration entries to the menu.
        assertTrue(menu().containsAll(List.of("Administration", "Configurateur d'étude")));
        ApplicationState state = window.client.bean(ApplicationState.class);
        Circle status = window.node("centralServerStatus");

        // With the server stopped, a click on the status light checks the server again: the light
        // turns red and both sync and log sending are disabled.
        ClientTestSupport.stopServer();
        click(status);
        assertEquals(Vision360FxColor.RED.getColor(), status.getFill());
        assertTrue(state.getSyncDisabled().get());
        assertTrue(state.getLogsDisabled().get());

        ClientTestSupport.server();
        // Once the server is back, a new click turns the light light green and enables sync again.
        click(status);
        assertEquals(Vision360FxColor.LIGHT_GREEN.getColor(), status.getFill());
        assertFalse(state.getSyncDisabled().get());

        AtomicInteger closeRequests = new AtomicInteger();
        onFx(() -> {
            // Unlike the login test, this filter does not consume the event, so the stage really
            // closes and isShowing turns false.
            window.client.mainStage().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> closeRequests.incrementAndGet());
            return null;
        });
        menu("Quitter");
        assertEquals(1, closeRequests.get());
        assertFalse(onFx(() -> window.client.mainStage().isShowing()));
    }

    @Test
    void sendTheLogsByEmail() throws Exception {
        window = MainWindow.open(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        // Mails already received are counted first, so the new mail is the one at index
        // mailsBefore.
        int mailsBefore = ClientTestSupport.server().receivedMails().length;
        menu("Synchronisation");
        window.waitForNode("the sync screen", "sendLogsButton");

        window.click("Envoyer les logs");
        // The mail is sent off the test thread, so the test polls the server's inbox.
        waitFor("the logs e-mail", () -> ClientTestSupport.server().receivedMails().length > mailsBefore);
        MimeMessage mail = ClientTestSupport.server().receivedMails()[mailsBefore];
        assertEquals("[Vision360] Logs applicatifs de 'Julien Moreau'", mail.getSubject());
        assertEquals("vision360-conseiller@vendor.example", mail.getFrom()[0].toString());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // The first part is a body that mentions the client version 1.0.0, and the second part
        // attaches the log file.
        assertTrue(parts.getBodyPart(0).getContent().toString().contains("1.0.0"));
        assertEquals("vision360.log", parts.getBodyPart(1).getFileName());
        waitFor("the status message", () -> window.client.bean(ApplicationState.class).getLastStatusMessage().get().endsWith("Envoi des logs terminé avec succès"));
        // After a successful send the button stays disabled.
        assertTrue(window.button("Envoyer les logs").isDisabled());
    }

    private JFXNodesList menuList() {
        return window.node("menuList");
    }

    private List<String> menu() {
        // Every child of the menu list is cast to Labeled, its "Menu" header included.
        return onFx(() -> menuList().getChildren().stream().map(node -> ((Labeled) node).getText()).collect(Collectors.toList()));
    }

    private void menu(String entry) {
        onFx(() -> {
            // Fires the first entry with this exact text; when there is none, the error lists the
            // entries that do exist.
            menuList().getChildren().stream()
                    .filter(node -> entry.equals(((Labeled) node).getText()))
                    .map(ButtonBase.class::cast)
                    .findFirst().orElseThrow(() -> new AssertionError("No menu entry " + entry + " in " + Arrays.toString(menu().toArray())))
                    .fire();
            return null;
        });
    }

    private static void click(Circle node) {
        onFx(() -> {
            // One primary click at (0,0) with no modifier keys and the primary button down, marked
            // as synthesized and fired straight at the circle, so no layout or screen position is
            // needed.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }
}
