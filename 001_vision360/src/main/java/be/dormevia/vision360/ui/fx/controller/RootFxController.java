/*
 * Runs the main window. When the FXML is initialized it sets the scene on the injected stage, adds
 * the admin menu entries for admin users, and picks the first screen by whether the server is
 * reachable: the sync screen with synchronisation started, or else the workspace. Every screen is
 * swapped into mainPane. The workspace, admin, designer and study editor screens are built through
 * AsyncHandlerSupplier while a loading indicator fills mainPane, then replace it on success or
 * give way to an error dialog on failure. The header, footer and server status circle follow the
 * shared ApplicationState through bindings.
 */
package be.dormevia.vision360.ui.fx.controller;

import be.dormevia.vision360.ui.fx.application.AsyncHandlerSupplier;
import be.dormevia.vision360.ui.fx.controller.admin.AdminFxController;
import be.dormevia.vision360.ui.fx.controller.designer.StudyDesignerFxController;
import be.dormevia.vision360.ui.fx.controller.study.StudyEditorFxController;
import be.dormevia.vision360.ui.fx.controller.sync.SyncFxController;
import be.dormevia.vision360.ui.fx.controller.workspace.WorkspaceFxController;
import be.dormevia.vision360.ui.fx.enumeration.InternetConnectionStatus;
import be.dormevia.vision360.ui.fx.service.InternetConnectionService;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXNodesList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A single instance owns the main stage and its scene, and child screens are created from it
 * through createChild.
 */
@Component
@Scope("singleton")
@FxmlView("root-window/root-window.fxml")
public class RootFxController extends BaseFxController<Pane> implements RootNavigator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RootFxController.class);

    @FXML
    private GridPane headerGridPane;

    @FXML
    private JFXButton connectedUser;

    @FXML
    private StackPane rootPane;

    @FXML
    private Pane mainPane;

    @FXML
    private VBox mainTitle;

    @FXML
    private JFXNodesList menuList;

    @FXML
    private JFXButton loadAdminUsersButton;

    @FXML
    private JFXButton loadStudyDesignerButton;

    @FXML
    private javafx.scene.shape.Circle centralServerStatus;

    @FXML
    private FontIcon footerIcon;

    @FXML
    private Label footerLabel;

    @FXML
    private Label footerVersion;

    private final ApplicationState state;

    private final InternetConnectionService internetConnectionService;

    private final Stage stage;

    private final VersionController versionController;

    public RootFxController(ApplicationState state, InternetConnectionService internetConnectionService, Stage mainStage, VersionController versionController) {
        this.state = state;
        this.internetConnectionService = internetConnectionService;
        stage = mainStage;
        this.versionController = versionController;

        // Replaces the JVM-wide default handler, so an uncaught exception on any thread without
        // its own handler ends up in showError. It is set in the constructor, before initialize
        // builds any screen.
        Thread.setDefaultUncaughtExceptionHandler(this::showError);
    }

    /**
     * UI nodes may only be touched on the FX application thread. The dialog is therefore shown
     * directly when already on it, and from any other thread the call is queued with
     * Platform.runLater.
     */
    private void showError(Thread thread, Throwable throwable) {
        LOGGER.error("Exception is not caught. Operation is incomplete", throwable);
        if (Platform.isFxApplicationThread()) {
            showGenericErrorDialog();
        } else {
            LOGGER.error("An unexpected error occurred", throwable);
            Platform.runLater(this::showGenericErrorDialog);
        }
    }

    @Override
    @FXML
    public void initialize() {
        changeHeaderColorIfNeeded();

        // Bind user property
        connectedUser.textProperty().bind(state.getUserTwoLetters());

        // Handle user's profile
        if (state.isUserAdmin()) {
            // The two admin buttons join the menu node list only for admin users, so other users
            // never see them.
            menuList.getChildren().addAll(loadAdminUsersButton, loadStudyDesignerButton);
        }

        // rootPane becomes the scene root. It is also the StackPane that getDialogStackPane
        // returns, so dialogs cover the whole window.
        stage.setScene(new Scene(rootPane));

        // Check internet connection status on startup
        if (internetConnectionService.isVisionServerReachable()) {
            LOGGER.debug("Internet connection detected ! Let's sync first ;-)");
            // Passing true sets the sync controller's flag so synchronisation starts with the
            // screen. The reachability check itself runs synchronously during initialize.
            loadSyncScreen(true);
        } else {
            LOGGER.debug("No internet connection... Let's go directly to workspace !");
            loadWorkspace();
        }

        // Update UI to follow application state
        centralServerStatus.fillProperty().bind(state.getInternetConnectionColor());
        footerLabel.textProperty().bind(state.getLastStatusMessage());
        // Both the footer label colour and the footer icon colour are bound both ways to the same
        // status colour property, so a change on either side reaches all three.
        footerLabel.textFillProperty().bindBidirectional(state.getLastStatusColor());
        footerVersion.setText("Version " + versionController.getCurrentVersion());
        footerIcon.fillProperty().bindBidirectional(state.getLastStatusColor());
    }

    /**
     * Reads "environment", defaulting to "prod", and compares it ignoring case. For example "TEST"
     * adds "(test)" under the main title and switches the header id to "header-alt". An unknown
     * value such as "staging" leaves the new label's text empty, so isNotBlank fails and nothing
     * changes.
     */
    private void changeHeaderColorIfNeeded() {
        String environment = PropertyReaderHelper.getPropertyOrDefault("environment", "prod");
        if (!environment.equalsIgnoreCase("prod")) {
            Label envLabel = new Label();
            envLabel.setFont(Font.font("Quicksand Bold", 15));
            if (environment.equalsIgnoreCase("qualif")) {
                envLabel.setText("(qualification)");
            } else if (environment.equalsIgnoreCase("test")) {
                envLabel.setText("(test)");
            } else if (environment.equalsIgnoreCase("dev")) {
                envLabel.setText("(développement)");
            }
            if (StringUtils.isNotBlank(envLabel.getText())) {
                mainTitle.getChildren().add(envLabel);
                headerGridPane.setId("header-alt");
            }
        }
    }

    @Override
    public void loadWorkspace() {
        loadView(WorkspaceFxController.class, "Chargement de votre espace de travail...");
    }

    @Override
    public void loadAdmin() {
        loadView(AdminFxController.class, "Chargement de l'espace d'administration...");
    }

    @Override
    public void loadStudyDesigner() {
        loadView(StudyDesignerFxController.class, "Chargement du configurateur d'étude...");
    }

    @Override
    public void loadStudyEditor(String studyUuid) {
        // Both the child creation and init(studyUuid) run inside the supplier. This means the
        // editor is already initialised for this study before its view is returned.
        AsyncHandlerSupplier<Region> screenServiceHandler = new AsyncHandlerSupplier<Region>(() -> {
            FxControllerAndView<StudyEditorFxController, Pane> studyEditor = createChild(StudyEditorFxController.class);
            studyEditor.getController().init(studyUuid);
            return studyEditor.getView().get();
        });
        // On success the built view replaces the loading indicator in mainPane.
        screenServiceHandler.setOnSucceeded(e -> changeMainPane(screenServiceHandler.getValue()));
        screenServiceHandler.setOnFailed(e ->  {
            LOGGER.error("An error occurred while loading the study editor", e.getSource().getException());
            // On failure the indicator is cleared, leaving mainPane empty behind the error dialog.
            removeLoadingIndicator();
            showGenericErrorDialog();
        });
        showLoadingIndicator("Chargement de l'étude en cours...");
        screenServiceHandler.start();
    }

    @Override
    public void loadSyncScreen(boolean startSynchro) {
        // Unlike the other screens, the sync screen is created on the calling thread and placed at
        // once, with no loading indicator.
        FxControllerAndView<SyncFxController, Pane> syncController = createChild(SyncFxController.class);
        if (startSynchro) {
            syncController.getController().setFlagToStartSynchro();
        }
        changeMainPane(syncController.getView().get());
    }

    /**
     * Argument-free handler that the FXML view can call; it opens the sync screen without starting
     * synchronisation.
     */
    @FXML
    public void loadSyncScreen() {
        loadSyncScreen(false);
    }

    /**
     * Common path for screens that need no setup. The indicator comes first, then the child view
     * is built in the supplier and either swapped in or reported, as in loadStudyEditor.
     */
    private <C extends BaseFxController<P>, P extends Region> void loadView(Class<C> clazz, String loadingMessage) {
        showLoadingIndicator(loadingMessage);
        AsyncHandlerSupplier<P> screenServiceHandler = new AsyncHandlerSupplier<P>(() -> createChild(clazz).getView().get());
        screenServiceHandler.setOnSucceeded(e -> changeMainPane(screenServiceHandler.getValue()));
        screenServiceHandler.setOnFailed(e ->  {
            LOGGER.error("An error occurred while loading the view", e.getSource().getException());
            removeLoadingIndicator();
            showGenericErrorDialog();
        });
        screenServiceHandler.start();
    }

    /**
     * setAll removes whatever mainPane held. The anchors only take effect when mainPane is an
     * AnchorPane, where they stretch the centred spinner and message to all four edges.
     */
    private void showLoadingIndicator(String message) {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        Label loadingMessage = new Label(message);
        loadingMessage.setFont(new Font(14));
        VBox vbox = new VBox(progressIndicator, loadingMessage);
        vbox.setSpacing(15);
        vbox.setAlignment(Pos.CENTER);
        AnchorPane.setBottomAnchor(vbox, 0d);
        AnchorPane.setTopAnchor(vbox, 0d);
        AnchorPane.setRightAnchor(vbox, 0d);
        AnchorPane.setLeftAnchor(vbox, 0d);
        mainPane.getChildren().setAll(vbox);
    }

    private void removeLoadingIndicator() {
        mainPane.getChildren().clear();
    }

    /**
     * setAll drops the previous screen or the loading indicator, the anchors stretch the new
     * screen, and animateList(false) collapses the menu after each navigation.
     */
    private void changeMainPane(Region pane) {
        mainPane.getChildren().setAll(pane);
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        menuList.animateList(false);
    }

    @Override
    protected StackPane getDialogStackPane() {
        return rootPane;
    }

    /**
     * Fires a close request instead of closing the stage directly, so any handler registered for
     * WINDOW_CLOSE_REQUEST receives it just as it would for a user close.
     */
    @SuppressWarnings("unused")
    public void exit() {
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }


    /**
     * The returned status is only written to the log; this method changes nothing on screen.
     */
    @FXML
    public void checkCentralServer() {
        LOGGER.info("User asked to check central server availability ...");
        InternetConnectionStatus result = internetConnectionService.getInternetConnectionStatus();
        LOGGER.info("Current central server status is {}", result.toString());
    }

}
