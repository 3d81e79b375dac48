/*
 * Drives the login window in five tests, each starting from a new home, a running server and a
 * client logged in as the standard user, all set up by ClientTestSupport before each test and
 * closed after it. Each test loads the LoginPageFxController view through that client, waits for
 * panels to show and reads controls on the JavaFX thread through onFx. Server answers are varied
 * by stopping the regular server and binding a bare HttpServer in its place. The client version is
 * changed by reflection on VersionController. Window closing is observed through an event filter
 * that counts close requests and consumes them, so the window stays open for the assertions.
 */
package be.dormevia.vision360.ui.fx.controller;

import static be.dormevia.vision360.ClientTestSupport.button;
import static be.dormevia.vision360.ClientTestSupport.fire;
import static be.dormevia.vision360.ClientTestSupport.onFx;
import static be.dormevia.vision360.ClientTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.ui.fx.application.Vision360JavaFxApplication;

import com.sun.javafx.application.ParametersImpl;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.rgielen.fxweaver.core.FxControllerAndView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The login window: the client version check, quitting and the login from the command
 * line, against the central server's stand-in.
 */
class LoginPageFxControllerTest {

    /**
     * Logged in again before every test and closed after it; the tests load their views and look
     * up their beans through it.
     */
    private ClientTestSupport client;

    @BeforeEach
    void client() throws Exception {
        // The home and the server are prepared before the login that uses them, so this order has
        // to stay.
        ClientTestSupport.newHome();
        ClientTestSupport.server();
        client = ClientTestSupport.login(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
    }

    @AfterEach
    void close() {
        client.close();
    }

    @Test
    void versionAcceptedByTheServerShowsTheLoginForm() {
        LoginPageFxController page = client.<LoginPageFxController, Pane>load(LoginPageFxController.class).getController();

        // The version check does not finish before the view is returned, so the test waits for the
        // login panel instead of asserting at once, then expects the version panel to be hidden.
        waitFor("the login form", () -> page.actualLoginPanel.isVisible());
        assertFalse(page.checkVersionPanel.isVisible());
        assertEquals("Version 1.0.0", onFx(() -> page.versionLabel.getText()));
    }

    @Test
    void anEmptyAnswerOfTheVersionServerShowsTheLoginForm() throws Exception {
        // The regular server is stopped first so that port 8081 is free for a server answering
        // every path with 204 and no body (length -1), which the version check must take as
        // acceptance.
        ClientTestSupport.stopServer();
        HttpServer versionServer = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        versionServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        versionServer.start();
        try {
            LoginPageFxController page = client.<LoginPageFxController, Pane>load(LoginPageFxController.class).getController();
            waitFor("the login form", () -> page.actualLoginPanel.isVisible());
        } finally {
            // Stopped in finally so that the port is released even when the wait times out.
            versionServer.stop(0);
        }
    }

    @Test
    void outdatedVersionOpensTheDownloadPageAndCloses() throws Exception {
        // Recording is installed before the page loads, so the later click on the download link
        // adds its URI to this list instead of opening a browser.
        List<String> shown = MainWindow.recordShownDocuments(client.bean(HostServices.class));
        VersionController versionController = client.bean(VersionController.class);
        // Sets the private version field to 0.9.0 before the page loads, so the check runs with a
        // version older than the 1.0.0 shown when the version is accepted.
        Field version = VersionController.class.getDeclaredField("version");
        version.setAccessible(true);
        version.set(versionController, "0.9.0");

        LoginPageFxController page = client.<LoginPageFxController, Pane>load(LoginPageFxController.class).getController();
        waitFor("the outdated version box", () -> page.wrongVersionBox.isVisible());
        assertFalse(page.actualLoginPanel.isVisible());
        assertEquals("http://localhost:8081/telechargement", onFx(() -> page.correctVersionUrl.getText()));

        // The filter consumes each close request, so the window stays open and the count can be
        // read after the click.
        AtomicInteger closeRequests = closeRequests(onFx(() -> page.loginPanel.getScene().getWindow()));
        // The link is fired on the JavaFX thread; onFx waits for its handler to finish before the
        // assertions run.
        onFx(() -> {
            page.correctVersionUrl.fire();
            return null;
        });
        // One click both hands the download URL to the host and asks the login window to close
        // exactly once.
        assertEquals(List.of("http://localhost:8081/telechargement"), shown);
        assertEquals(1, closeRequests.get());
    }

    @Test
    void quitFromTheLoginWindow() {
        FxControllerAndView<LoginPageFxController, Pane> page = client.load(LoginPageFxController.class);
        Window window = onFx(() -> page.getView().get().getScene().getWindow());
        AtomicInteger closeRequests = closeRequests(window);

        // The Quitter button asks the window to close once; the counting filter keeps it open for
        // the rest of the test.
        fire(button(page.getView().get(), "Quitter"));
        assertEquals(1, closeRequests.get());
    }

    @Test
    void loginFromTheCommandLineOpensTheMainWindow() throws Exception {
        Vision360JavaFxApplication application = new Vision360JavaFxApplication();
        // Registers these arguments through JavaFX's internal ParametersImpl, so that the
        // application reads them as its launch parameters, as when it is started with --user and
        // --password on the command line.
        ParametersImpl.registerParameters(application, new ParametersImpl(List.of("--user=admin", "--password=admin360")));
        onFx(() -> {
            // start has to run on the JavaFX thread, with a new Stage built there.
            application.start(new Stage());
            return null;
        });
        try {
            // The main window counts as open once a shown window has the rootPane root and the
            // workspace table, which proves the login went through without the form.
            waitFor("the main window", () -> mainWindow() != null && mainWindow().lookup("#farmTableView") != null);
            assertEquals("CD", ((Labeled) mainWindow().lookup("#connectedUser")).getText());
        } finally {
            // The application's Spring context sits in a private field and is read by reflection,
            // so that it is closed together with the main window's stage even when the assertions
            // fail.
            Field fullContext = Vision360JavaFxApplication.class.getDeclaredField("fullContext");
            fullContext.setAccessible(true);
            Parent root = mainWindow();
            onFx(() -> {
                // root is null when the main window never appeared, and then there is no stage to
                // close.
                if (root != null) {
                    ((Stage) root.getScene().getWindow()).close();
                }
                return null;
            });
            ((ConfigurableApplicationContext) fullContext.get(application)).close();
        }
    }

    /**
     * The root of the shown window that holds the main window's root pane.
     */
    private static Parent mainWindow() {
        // Scans every window on the JavaFX thread and returns the root of the first showing one
        // whose root id is rootPane, or null when none matches.
        return onFx(() -> Window.getWindows().stream()
                .filter(window -> window.isShowing() && window.getScene() != null && "rootPane".equals(window.getScene().getRoot().getId()))
                .map(window -> window.getScene().getRoot())
                .findFirst().orElse(null));
    }

    private static AtomicInteger closeRequests(Window window) {
        // An AtomicInteger, because it is incremented by the filter on the JavaFX thread and read
        // by the test thread.
        AtomicInteger count = new AtomicInteger();
        onFx(() -> {
            window.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                count.incrementAndGet();
                // Consuming the event cancels the close, so the counted window keeps showing.
                event.consume();
            });
            return null;
        });
        return count;
    }
}
