/*
 * JavaFX entry point that owns two stages and up to two Spring contexts. start prepares a
 * transparent login stage and a decorated main stage. If user and password are passed as
 * parameters, it logs in directly; otherwise it builds a login context from LoginConfig that
 * exposes this object, the login stage and HostServices, and shows the login controller.
 * startMainApplication builds the full context, as a child of the login context when one exists,
 * names the database after environment and user, logs in, and precompiles the catalog in the
 * background. showMainApplication then swaps controllers and windows on the FX thread.
 */
package be.dormevia.vision360.ui.fx.application;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.LoginPageFxController;
import be.dormevia.vision360.ui.fx.controller.RootFxController;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.service.LoginService;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;

import java.util.Map;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.lang.NonNull;

import reactor.core.scheduler.Schedulers;

public class Vision360JavaFxApplication extends Application implements SpringContextManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(Vision360JavaFxApplication.class);

    /**
     * The controller whose view is currently live. It is disposed when replaced and on stop.
     */
    private BaseFxController currentController;

    private AnnotationConfigApplicationContext loginContext;
    private AnnotationConfigApplicationContext fullContext;
    private Stage loginStage;
    private Stage mainStage;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() {
        LOGGER.debug("Initializing the JavaFX application");
    }

    @Override
    public void start(Stage loginStage) throws Exception {
        this.loginStage = loginStage;
        this.loginStage.initStyle(StageStyle.TRANSPARENT);
        prepareVision360Stage(this.loginStage);

        mainStage = new Stage(StageStyle.DECORATED);
        prepareVision360Stage(mainStage);

        Map<String, String> params = getParameters().getNamed();
        // Both named parameters, such as --user=u1 --password=p, skip the login window entirely.
        // loginContext then stays null.
        if (params.get("user") != null && params.get("password") != null) {
            startMainApplication(params.get("user"), params.get("password"));
            showMainApplication();
        } else {
            loginContext = new AnnotationConfigApplicationContext();
            loginContext.register(LoginConfig.class);
            // Login beans receive this application object, so they can trigger
            // startMainApplication and showMainApplication.
            loginContext.registerBean("springContextManager", SpringContextManager.class, () -> Vision360JavaFxApplication.this);
            loginContext.registerBean("stage", Stage.class, () -> loginStage);
            loginContext.registerBean(HostServices.class, this::getHostServices);
            loginContext.refresh();

            BaseFxController.ControllerScopedFxWeaver springFxWeaver = new BaseFxController.ControllerScopedFxWeaver(loginContext);
            currentController = springFxWeaver
                    .startWeaver()
                    .loadController(LoginPageFxController.class);
            loginStage.show();
            loginStage.toFront();
        }
    }

    @Override
    public void stop() {
        LOGGER.info("Closing the app");
        currentController.dispose();
        if (fullContext != null) {
            fullContext.close();
        } else {
            loginContext.close();
        }
        Platform.exit();
    }

    @Override
    public void startMainApplication(@NonNull String user, @NonNull String password) throws Exception {
        // The user name becomes part of the database file path, so path and separator characters
        // are rejected before any context is built.
        sanityCheckOnUsernameField(user);
        AnnotationConfigApplicationContext newContext = new AnnotationConfigApplicationContext();
        // As a child, the new context sees the login beans, including HostServices. Without a
        // parent, HostServices must be registered here.
        if (loginContext != null) {
            newContext.setParent(loginContext);
        } else {
            newContext.registerBean(HostServices.class, this::getHostServices);
        }
        newContext.register(ApplicationFxConfig.class);

        // Registered under the same name "stage" as in the login context. The child definition
        // takes precedence, so main beans receive mainStage.
        newContext.registerBean("stage", Stage.class, () -> mainStage);
        String environment = PropertyReaderHelper.getPropertyOrDefault("environment", "dev");
        // Placed in the environment before refresh, so the databaseName field in
        // ApplicationFxConfig resolves. With no environment property, this gives "dev-" plus the
        // user.
        newContext.getEnvironment().getSystemProperties().put("vision360.database.name", environment + "-" + user);
        newContext.refresh();

        LoginService loginService = newContext.getBean(LoginService.class);
        try {
            loginService.login(user, password);
        } catch (Exception e) {
            // Closes the failed attempt's context, including its database connections, before the
            // exception reaches the caller.
            newContext.close();
            throw e;
        }
        // Assigned only after login succeeds. A failed login closes its context and leaves
        // fullContext null, and stop() then closes the login context.
        fullContext = newContext;
        precompileGroovyAsync();
    }

    private void precompileGroovyAsync() {
        // Runs on Reactor's single scheduler thread, so login returns without waiting for the
        // compilation. It reads fullContext, which is assigned just before this call.
        Schedulers.single().schedule(() -> fullContext.getBean(CatalogService.class).precompileLatestCatalog());
    }

    private void sanityCheckOnUsernameField(@NonNull String username) {
        if (username.contains(" ") || username.contains("~") || username.contains(":")
                || username.contains("/") || username.contains("\\")) {
            throw new IllegalArgumentException("Username contains illegal character");
        }
    }

    @Override
    public void showMainApplication() {
        // Queued on the FX application thread, so the method can be called from any thread. On the
        // direct-login path it runs after start returns.
        Platform.runLater(() -> {
            mainStage.show();
            mainStage.toFront();

            BaseFxController.ControllerScopedFxWeaver springFxWeaver = new BaseFxController.ControllerScopedFxWeaver(fullContext);
            BaseFxController mainController = springFxWeaver
                    .startWeaver()
                    .loadController(RootFxController.class);
            // currentController is null on the direct-login path. Otherwise it is the login
            // controller being replaced.
            if (currentController != null) {
                currentController.dispose();
            }
            currentController = mainController;

            // The login stage is hidden only after the main stage is showing and its controller is
            // loaded.
            loginStage.hide();
            mainStage.centerOnScreen();
            mainStage.setMaximized(true);
        });
    }

    private void prepareVision360Stage(Stage stage) {
        stage.setTitle("Vision 360");
        // requireNonNull makes a missing icon resource fail at startup with a clear
        // NullPointerException.
        stage.getIcons().addAll(new Image(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("be/dormevia/vision360/ui/fx/logo-no-txt.png"))));
        stage.setMinWidth(1024.0);
        stage.setMinHeight(700.0);
        stage.centerOnScreen();
    }
}
