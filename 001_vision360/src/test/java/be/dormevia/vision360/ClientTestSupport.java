package be.dormevia.vision360;

import be.dormevia.vision360.stub.CentralServerStub;
import be.dormevia.vision360.ui.fx.application.ApplicationFxConfig;
import be.dormevia.vision360.ui.fx.application.LoginConfig;
import be.dormevia.vision360.ui.fx.application.SpringContextManager;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.RootFxController;
import be.dormevia.vision360.ui.fx.executor.TaskProgressTracker;
import be.dormevia.vision360.ui.fx.service.LoginService;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;
import be.dormevia.vision360.ui.fx.service.sync.SyncService;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import net.rgielen.fxweaver.core.FxControllerAndView;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The client test harness: one logged-in client, built the way Vision360JavaFxApplication builds
 * it, against the central server's stand-in (stubs/server).
 * <ul>
 * <li>{@code user.home} points at a temporary folder, so the local H2 databases and the log file
 * are new for the test run; {@link #newHome()} gives a fresh one (new, empty local databases).</li>
 * <li>{@link #server()} starts the stand-in once (with its SMTP server) from conf/vision360.properties;
 * {@link #restartServer()} gives it back its seed data, {@link #stopServer()} makes the client
 * offline.</li>
 * <li>{@link #login(String, String)} starts the JavaFX toolkit, builds the login context
 * (LoginConfig), then the full context (ApplicationFxConfig) and calls LoginService.login, as the
 * login page does. A failed login throws what LoginService threw.</li>
 * <li>{@link #bean(Class)} gives a bean of the full context; {@link #load(Class)} loads an
 * FxWeaver controller with its view on the FX thread; {@link #showMainApplication()} opens the
 * main window (RootFxController, which runs the start-up sync when the server is reachable).</li>
 * <li>{@link #onFx(Callable)} runs code on the FX thread, {@link #waitFor(String, BooleanSupplier)}
 * waits for background work; {@link #button(Node, String)}, {@link #fire(ButtonBase)} and
 * {@link #mouseClick(Node, MouseButton, int)} act as a user does; {@link #close()} closes both
 * contexts and windows.</li>
 * </ul>
 * The seed users are {@link #ADMIN} (admin) and {@link #USER} (not admin, managed by the admin),
 * {@link #OTHER_USER} (not admin) and the inactive "ancien"; see stubs/server seed/seed.json.
 */
public final class ClientTestSupport implements SpringContextManager {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin360";
    public static final String USER = "conseiller";
    public static final String USER_PASSWORD = "conseiller360";
    public static final String OTHER_USER = "technicien";
    public static final String OTHER_USER_PASSWORD = "technicien360";

    private static final Duration TIMEOUT = Duration.ofSeconds(90);

    private static CentralServerStub server;
    private static boolean offline;

    static {
        newHome();
    }

    private AnnotationConfigApplicationContext loginContext;
    private AnnotationConfigApplicationContext fullContext;
    private Stage loginStage;
    private Stage mainStage;

    private ClientTestSupport() {
    }

    /**
     * Points user.home at a new temporary folder: later logins get new local databases, and the log
     * file is written there.
     */
    public static void newHome() {
        try {
            System.setProperty("user.home", Files.createTempDirectory("vision360-home").toString());
            // The log file is named after user.home: it now goes to the temporary folder (the
            // file the logs e-mail attaches).
            LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
            logging.reset();
            new ContextInitializer(logging).autoConfig();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path home() {
        return Path.of(System.getProperty("user.home"));
    }

    /**
     * The running stand-in, started on first use. Its ports are fixed by the settings file, so
     * while another process holds them this waits for them.
     */
    public static synchronized CentralServerStub server() {
        offline = false;
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        while (server == null) {
            try {
                server = CentralServerStub.start();
            } catch (Exception e) {
                if (System.nanoTime() > end) {
                    throw new IllegalStateException("The central server stand-in cannot start", e);
                }
                sleep(2000);
            }
        }
        return server;
    }

    public static synchronized void stopServer() {
        offline = true;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Starts the stand-in again from its seed data.
     */
    public static synchronized CentralServerStub restartServer() {
        stopServer();
        return server();
    }

    /**
     * Logs in as the login page does; the server is started first unless it was stopped on
     * purpose with {@link #stopServer()} (then the login is offline).
     */
    public static ClientTestSupport login(String user, String password) throws Exception {
        if (!offline) {
            server();
        }
        startFx();
        ClientTestSupport client = new ClientTestSupport();
        client.loginStage = onFx(Stage::new);
        client.mainStage = onFx(Stage::new);
        HostServices hostServices = new Application() {
            @Override
            public void start(Stage primaryStage) {
            }
        }.getHostServices();
        client.loginContext = new AnnotationConfigApplicationContext();
        client.loginContext.register(LoginConfig.class);
        client.loginContext.registerBean("springContextManager", SpringContextManager.class, () -> client);
        client.loginContext.registerBean("stage", Stage.class, () -> client.loginStage);
        client.loginContext.registerBean(HostServices.class, () -> hostServices);
        client.loginContext.refresh();
        try {
            client.startMainApplication(user, password);
        } catch (Exception e) {
            client.close();
            throw e;
        }
        return client;
    }

    /**
     * What Vision360JavaFxApplication.startMainApplication does after the login page.
     */
    @Override
    public void startMainApplication(String user, String password) throws Exception {
        AnnotationConfigApplicationContext newContext = new AnnotationConfigApplicationContext();
        newContext.setParent(loginContext);
        newContext.register(ApplicationFxConfig.class);
        newContext.registerBean("stage", Stage.class, () -> mainStage);
        String environment = PropertyReaderHelper.getPropertyOrDefault("environment", "dev");
        newContext.getEnvironment().getSystemProperties().put("vision360.database.name", environment + "-" + user);
        newContext.refresh();
        try {
            newContext.getBean(LoginService.class).login(user, password);
        } catch (Exception e) {
            newContext.close();
            throw e;
        }
        fullContext = newContext;
    }

    /**
     * Opens the main window as the program does after login (RootFxController).
     */
    @Override
    public void showMainApplication() {
        onFx(() -> {
            mainStage.show();
            return new BaseFxController.ControllerScopedFxWeaver(fullContext).startWeaver().loadController(RootFxController.class);
        });
    }

    public <T> T bean(Class<T> type) {
        return fullContext.getBean(type);
    }

    /**
     * Runs the program's synchronisation with the central server, as the sync screen does.
     */
    public void sync() {
        bean(SyncService.class).sync(new TaskProgressTracker() {
            @Override
            public void updateProgress(double workDone, double max) {
            }

            @Override
            public void updateMessage(String message) {
            }
        });
    }

    /**
     * Loads an FxWeaver controller of the full context and its view, on the FX thread.
     */
    public <C extends BaseFxController<?>, V extends javafx.scene.Node> FxControllerAndView<C, V> load(Class<C> controllerClass) {
        return onFx(() -> new BaseFxController.ControllerScopedFxWeaver(fullContext).startWeaver().load(controllerClass));
    }

    public Stage mainStage() {
        return mainStage;
    }

    public void close() {
        if (fullContext != null) {
            fullContext.close();
        }
        loginContext.close();
        onFx(() -> {
            mainStage.close();
            loginStage.close();
            return null;
        });
    }

    /**
     * Runs the code on the FX thread and waits for its result; its exception is rethrown.
     */
    public static <T> T onFx(Callable<T> code) {
        startFx();
        if (Platform.isFxApplicationThread()) {
            try {
                return code.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * The visible button showing this text under the node: the last one found, that is the one on
     * top when a dialog is shown.
     */
    public static ButtonBase button(Node under, String text) {
        return onFx(() -> under.lookupAll(".button").stream()
                .filter(node -> node instanceof ButtonBase && text.equals(((Labeled) node).getText()) && node.isVisible())
                .map(ButtonBase.class::cast)
                .reduce((first, last) -> last)
                .orElseThrow(() -> new AssertionError("No button " + text)));
    }

    public static void fire(ButtonBase button) {
        onFx(() -> {
            button.fire();
            return null;
        });
    }

    /**
     * A click of this mouse button on the node, as many times as given; a right click first
     * requests the node's menu, as the mouse does.
     */
    public static void mouseClick(Node node, MouseButton button, int clickCount) {
        onFx(() -> {
            if (button == MouseButton.SECONDARY) {
                node.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null));
            }
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, clickCount,
                    false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                    true, false, false, null));
            return null;
        });
    }

    /**
     * Waits until the condition holds (checked on the FX thread), failing after 90 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TIMEOUT.toNanos();
        while (!onFx(condition::getAsBoolean)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            sleep(200);
        }
    }

    private static synchronized void startFx() {
        try {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
