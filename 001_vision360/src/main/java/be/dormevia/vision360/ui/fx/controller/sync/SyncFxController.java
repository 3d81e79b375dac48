/*
 * Runs two background jobs from one dialog screen: synchronising with the central server through
 * SyncService, and sending logs through LogsEmailService. Each job disables its button, shows the
 * shared progress dialog, and runs on an AsyncHandlerFunction whose success and failure handlers
 * post a status message to the shared ApplicationState. Sync progress flows from the service into
 * a DefaultTaskProgressTracker whose properties drive the progress bar and label, while a
 * one-second timeline shows elapsed time. Setting the start flag triggers a sync, and when a sync
 * ends the flag decides between opening the workspace and staying here with the status message
 * shown.
 */
package be.dormevia.vision360.ui.fx.controller.sync;

import be.dormevia.vision360.ui.fx.application.AsyncHandlerFunction;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.RootNavigator;
import be.dormevia.vision360.ui.fx.executor.DefaultTaskProgressTracker;
import be.dormevia.vision360.ui.fx.service.email.LogsEmailService;
import be.dormevia.vision360.ui.fx.service.sync.SyncService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import javax.print.attribute.standard.Severity;

import net.rgielen.fxweaver.core.FxmlView;

import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request for this bean a new instance, so the timer, flag and tracker
 * below belong to one view.
 */
@Component
@Scope("prototype")
@FxmlView("sync.fxml")
public class SyncFxController extends BaseFxController<Pane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncFxController.class);

    private final ApplicationState state;
    private final RootNavigator navigator;

    private final SyncService syncService;
    private final LogsEmailService logsEmailService;

    @FXML
    private JFXDialog syncOrSendLogsDialog;
    @FXML
    private JFXProgressBar progressBar;
    @FXML
    private Label progressLabel;
    @FXML
    private Label progressTimer;
    @FXML
    private JFXDialog syncFailedDialog;
    @FXML
    private Label syncErrorMessage;

    @FXML
    private JFXButton syncButton;
    @FXML
    private JFXButton sendLogsButton;
    @FXML
    private Label messageLabel;
    @FXML
    private Label titleSyncOrSentDialog;
    @FXML
    private FontIcon serverStatus;

    //Flag to sign if synchro must be started from outside.
    private final SimpleBooleanProperty startSynchro = new SimpleBooleanProperty(false);
    /**
     * Elapsed seconds shown by the timeline; reset to 0 at the start of each sync.
     */
    private final AtomicInteger timer = new AtomicInteger(0);

    /**
     * Started in syncWithCentral and stopped in finishSync; between those calls it ticks once per
     * second.
     */
    private final Timeline timerTimeline;


    /**
     * The sync service reports into this tracker, and sendLogs writes its waiting message into it,
     * because the progress label is bound to its message.
     */
    private final DefaultTaskProgressTracker progressTracker;

    public SyncFxController(
                ApplicationState state, RootNavigator navigator,
                SyncService syncService, LogsEmailService logsEmailService
    ) {
        this.state = state;
        this.navigator = navigator;

        this.syncService = syncService;
        this.logsEmailService = logsEmailService;

        this.timerTimeline = new Timeline(
                new KeyFrame(
                        Duration.seconds(1),
                        new EventHandler<>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // Each tick increments before formatting, so the first tick shows
                                // 1 and omits the plural "s", while the third shows "3
                                // secondes...".
                                int timeFromStart = timer.addAndGet(1);
                                String newText = "Synchronisation démarrée il y a " + timeFromStart + " seconde"
                                                 + (timeFromStart > 1 ? "s" : "")
                                                 + "...";
                                // Platform.runLater defers the label update to the JavaFX
                                // application thread.
                                Platform.runLater(() -> progressTimer.setText(newText));
                            }
                        }
                )
        );
        // INDEFINITE repeats the one-second key frame until stop() is called.
        timerTimeline.setCycleCount(Timeline.INDEFINITE);
        this.progressTracker = new DefaultTaskProgressTracker();
    }

    @Override
    public void initialize() {
        LOGGER.debug("Initializing ...");
        //For synchro
        syncButton.disableProperty().bind(state.getSyncDisabled());
        sendLogsButton.disableProperty().bind(state.getLogsDisabled());
        serverStatus.iconCodeProperty().bind(state.getInternetConnectionIcon());

        // Stays hidden until a sync that was not flag-triggered finishes.
        messageLabel.setVisible(false);
        messageLabel.textProperty().bind(state.getLastStatusMessage());
        messageLabel.textFillProperty().bind(state.getLastStatusColor());

        //Listener for automatic sync from outside
        startSynchro.addListener((observable, oldValue, newValue) -> {
            LOGGER.debug("Start synchro flag has changed ! : " + newValue);
            syncWithCentral();
        });

        //Progress bar update
        progressBar.progressProperty().bind(progressTracker.progressProperty());
        progressLabel.textProperty().bind(progressTracker.messageProperty());
    }

    /**
     * The listener is registered in initialize, so setting the flag before then starts no sync.
     */
    public void setFlagToStartSynchro() {
        LOGGER.debug("Setting flag to start synchro ASAP !");
        this.startSynchro.set(true);
    }

    public void syncWithCentral() {
        // A bound JavaFX property throws if set directly, so the state binding must be removed
        // before forcing the button disabled.
        syncButton.disableProperty().unbind();
        syncButton.setDisable(true);

        titleSyncOrSentDialog.textProperty().set("Synchronisation avec le serveur central");

        // Resetting before play makes the displayed elapsed time start from zero on every run.
        timer.set(0);
        this.timerTimeline.play();

        LOGGER.info("Sync with central db");

        AsyncHandlerFunction<Void, Void> asyncSynchro = new AsyncHandlerFunction<>(this::syncTask, null);

        // The dialog is shown and both handlers are attached before start, so no completion event
        // can be missed.
        showDialog(syncOrSendLogsDialog);

        asyncSynchro.setOnSucceeded(event -> {
            // Unbinding is needed because a bound progress property cannot be set to 1 directly.
            progressBar.progressProperty().unbind();
            progressBar.setProgress(1);
            LOGGER.info("Sync is finished !");
            state.updateStatusMessage("Synchronisation avec le serveur central terminée avec succès", Severity.REPORT);
            finishSync();
        });

        asyncSynchro.setOnFailed(
                failedEvent -> {
                    LOGGER.error("Sync failed");
                    state.updateStatusMessage("Erreur lors de la synchronisation avec le serveur central",
                                              Severity.ERROR
                    );
                    // The background task's exception message is shown to the user in the failure
                    // dialog.
                    syncErrorMessage.setText(failedEvent.getSource().getException().getMessage());
                    showDialog(syncFailedDialog);
                    finishSync();
                }
        );
        asyncSynchro.start();
    }

    public void sendLogs() {
        sendLogsButton.disableProperty().unbind();
        sendLogsButton.setDisable(true);

        titleSyncOrSentDialog.textProperty().set("Envoi des logs en cours...");
        progressTracker.updateMessage("La récolte et l'envoi des logs peut prendre un moment... Veuillez patienter s'il vous plait.");

        // Log sending runs no timer, so any elapsed text left by an earlier sync is cleared.
        progressTimer.setText("");

        AsyncHandlerFunction<Void, Void> asyncSendLogs = new AsyncHandlerFunction<>(this::sendLogsTask, null);

        showDialog(this.syncOrSendLogsDialog);

        asyncSendLogs.setOnSucceeded(event -> {
            state.updateStatusMessage("Envoi des logs terminé avec succès", Severity.REPORT);
            this.syncOrSendLogsDialog.close();
        });

        asyncSendLogs.setOnFailed(event -> {
            state.updateStatusMessage("Erreur lors de l'envoi des logs", Severity.ERROR);
            this.syncOrSendLogsDialog.close();
        });

        asyncSendLogs.start();
    }

    /**
     * Runs on the background thread and passes the tracker so the service can report progress to
     * the bound bar and label.
     */
    private Void syncTask(Void input) {
        syncService.sync(progressTracker);
        return null;
    }

    /**
     * Shared end step for both the success and failure paths of a sync.
     */
    private void finishSync() {
        syncOrSendLogsDialog.close();
        timerTimeline.stop();

        // The flag is true if setFlagToStartSynchro was called at any time, not just for the sync
        // that is ending.
        if(startSynchro.get()){
            LOGGER.debug("Sync was automatic so, redirect to workspace !");
            navigator.loadWorkspace();
        } else {
            LOGGER.debug("Sync was not automatic so, stay here !");
            messageLabel.setVisible(true);
        }
    }

    private Void sendLogsTask (Void input){
        logsEmailService.sendEmail();
        return null;
    }

    @FXML
    public void closeSyncFailedDialog() {
        syncFailedDialog.close();
    }
}
