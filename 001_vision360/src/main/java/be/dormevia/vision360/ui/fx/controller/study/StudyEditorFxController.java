/*
 * Drives the study editing screen. init loads the study by uuid and wraps it in a StudyFx together
 * with its author and the current user's login. It then fills the farm panel and the title and
 * builds one clickable step per theme. All steps share a single theme form child controller, and
 * clicking a step loads that theme into it. Step circles are green or red according to each
 * theme's validity and follow its changes. Completing goes through a confirmation dialog to
 * closeStudy, and report generation writes into a chosen directory and offers to open the file.
 */
package be.dormevia.vision360.ui.fx.controller.study;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.report.ReportService;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.common.FarmInfoFxController;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.service.FileService;
import be.dormevia.vision360.ui.fx.service.StudyQuestionService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyThemeService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleNode;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("editor/study-editor.fxml")
public class StudyEditorFxController extends BaseFxController<Pane> {

    private final static Logger LOGGER = LoggerFactory.getLogger(StudyEditorFxController.class);

    private final StudyService studyService;
    private final StudyThemeService studyThemeService;
    private final StudyQuestionService studyQuestionService;
    private final ApplicationState state;
    private final ReportService reportService;
    private final Stage stage;
    private final FileService fileService;
    private final UserService userService;

    /**
     * Created by init and read by every handler, so init must run before any button is used.
     */
    private StudyFx studyFx;

    /**
     * The step button whose theme is shown in the form, or null before the first click; used to
     * deselect the previous step.
     */
    private JFXToggleNode selectedNode;

    @FXML
    private Label studyTypeTitle;
    @FXML
    private VBox studyProgressSummary;

    @FXML
    private FarmInfoFxController farmInfoController;

    @FXML
    private AnchorPane questionGroupPanel;

    @FXML
    private JFXButton reportButton;

    @FXML
    private JFXButton completeButton;

    @FXML
    private GenericDialogComponent confirmDialog;

    public StudyEditorFxController(StudyService studyService,
                                   StudyThemeService studyThemeService,
                                   StudyQuestionService studyQuestionService,
                                   ApplicationState state,
                                   ReportService reportService, Stage stage, FileService fileService, UserService userService) {
        this.studyService = studyService;
        this.studyThemeService = studyThemeService;
        this.studyQuestionService = studyQuestionService;
        this.state = state;
        this.reportService = reportService;
        this.stage = stage;
        this.fileService = fileService;
        this.userService = userService;
    }

    @Override
    public void initialize() {
    }

    public void init(String studyUuid) {
        Study study = studyService.getStudy(studyUuid);
        studyFx = new StudyFx(study, userService.getUser(study.getAuthor().getLogin()), state.getCurrentUser().getLogin());
        farmInfoController.set(studyFx.getFarmFx());

        studyTypeTitle.textProperty().setValue(studyFx.getStudyType().getIdentifier());

        // Without a report hash the report button is disabled, and nothing in this class enables
        // it again.
        if(StringUtils.isBlank(studyFx.getStudyType().getReportHash())) {
            reportButton.setDisable(true);
        }


        // Enabled only while the study is both valid and editable, so it turns off once closeStudy
        // sets editable to false.
        completeButton.disableProperty().bind(Bindings.or(Bindings.not(studyFx.getValidity()), (Bindings.not(studyFx.getEditable()))));

        initProgressSteps(studyFx.getStudyType());
    }

    private void initProgressSteps(StudyTypeFx studyTypeFx) {
        // Both containers are cleared first, so a repeated call does not stack a second form or
        // duplicate the steps.
        questionGroupPanel.getChildren().clear();
        studyProgressSummary.getChildren().clear();

        // One theme form is created here and reused by every step button built below.
        FxControllerAndView<StudyThemeFormFxController, AnchorPane> studyThemeFormControllerAndView = createChild(StudyThemeFormFxController.class);

        questionGroupPanel.getChildren().addAll(studyThemeFormControllerAndView.getView().get());

        // An AtomicInteger because the lambda cannot reassign a local counter; steps are numbered
        // from 1 in theme order, so the third theme shows 3.
        AtomicInteger themeIndex = new AtomicInteger(1);

        // Runs before the loop, so the initial colours read each theme's validity after the
        // questions have been prepared.
        studyService.prepareQuestions(studyFx);

        studyFx.getThemes().forEach(themeFx -> {
            Circle statusIndicator = new Circle(15, Color.DIMGREY);
            Label label = new Label(String.format("%d", themeIndex.getAndIncrement()));
            label.setTextFill(Color.WHITE);
            StackPane statusPane = new StackPane(statusIndicator, label);
            Label stepName = new Label(themeFx.getDisplayName());
            stepName.setPrefHeight(30);
            stepName.setAlignment(Pos.CENTER_LEFT);
            stepName.setLayoutX(45);

            // TODO: Improve this, is an hack for alignment
            Group group = new Group(statusPane, stepName);

            final JFXToggleNode button = new JFXToggleNode();
            button.setGraphic(group);
            button.setAlignment(Pos.CENTER_LEFT);
            // Light green for a valid theme and light red otherwise; the listener below applies
            // the same two colours on every validity change.
            statusIndicator.fillProperty().setValue(themeFx.isValid() ? Color.rgb(170, 255, 171) : Color.rgb(240, 128, 128));
            // Replaces the white text fill set above with dark grey.
            label.setTextFill(Color.rgb(35, 35, 35));

            themeFx.validityProperty().addListener((observable, oldValue, newValue) -> {
                statusIndicator.fillProperty().setValue(newValue ? Color.rgb(170, 255, 171) : Color.rgb(240, 128, 128));
            });

            AnchorPane buttonPane = new AnchorPane(button);
            // Anchored on both sides so the button stretches across the width of the summary
            // column.
            AnchorPane.setLeftAnchor(button, 0D);
            AnchorPane.setRightAnchor(button, 0D);

            // A click on a different step deselects the previous one and loads this theme into the
            // shared form. A click on the step already selected only sets it selected again, so
            // the current step stays highlighted.
            button.setOnMouseClicked(event -> {
                if (selectedNode != button) {
                    if (selectedNode != null) {
                        selectedNode.setSelected(false);
                    }
                    selectedNode = button;

                    try {
                        // A failure here is only printed, and selectedNode has already moved to
                        // this button.
                        studyThemeFormControllerAndView.getController().loadThemeForm(themeFx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    button.setSelected(true);
                }
            });

            studyProgressSummary.getChildren().add(buttonPane);

        });

    }

    @FXML
    private void completeStudy() {
        // The same dialog is reconfigured on every click, and closeStudy is passed as its confirm
        // action.
        confirmDialog.setCancelLabel("Annuler");
        confirmDialog.setConfirmButtonVisible(true);
        confirmDialog.setConfirmLabel("Confirmer");
        confirmDialog.confirmHandler(this::closeStudy);
        confirmDialog.setHeadingText("Vous êtes sur le point de clôturer l'étude, voulez-vous continuer ?");
        showDialog(confirmDialog);
    }

    @FXML
    private void generateReport() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // The chooser opens in the user's home directory; if it is cancelled it returns null and
        // nothing else happens.
        directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        File selectedDirectory = directoryChooser.showDialog(stage);
        GenericDialogComponent dialogComponent = new GenericDialogComponent();
        if (selectedDirectory != null) {
            String path = selectedDirectory.getAbsolutePath();
            // A blank filename from the report service is treated as a failure and leads to the
            // error dialog below.
            String reportFilename = reportService.generateReport(studyFx, null, path);

            dialogComponent.setCancelLabel("Fermer");


            if (StringUtils.isNotBlank(reportFilename)) {
                dialogComponent.setHeadingText("Le rapport a été généré avec succès");
                // The shown location joins the directory and the file name with the platform
                // separator, e.g. directory D and file F give D, the separator, then F.
                dialogComponent.setMessageBody("Le rapport se trouve à l'endroit suivant : " + path + System.getProperty("file.separator") + reportFilename);
                dialogComponent.setConfirmButtonVisible(true);
                dialogComponent.setConfirmLabel("Ouvrir le rapport");
                // The open action joins the directory and the file name with a forward slash.
                dialogComponent.confirmHandler(() -> fileService.openFileWithAppropriateSoftware(path + "/" +  reportFilename));
            } else {
                dialogComponent.setConfirmButtonVisible(false);
                dialogComponent.setHeadingText("Une erreur est survenue pendant la génération du rapport");
                dialogComponent.setMessageBody("Veuillez vérifier que le rapport n'est pas déjà ouvert. Si c'est le cas, fermez le rapport et relancez la génération de ce dernier.");
            }

            showDialog(dialogComponent);
        }
    }

    /**
     * On success the study takes the status returned by the service and becomes read-only: the
     * complete button is disabled through its binding and every theme's inputs are disabled. Any
     * exception leaves the study unchanged and returns false.
     */
    private boolean closeStudy() {
        try {
            // The status comes from the object returned by completeStudy rather than being set
            // locally.
            studyFx.setStatus(studyService.completeStudy(studyFx.getId()).getStatus());
            studyFx.getEditable().setValue(false);
            studyFx.getThemes().forEach(themeFx -> themeFx.setEditable(false));
            return true;
        } catch (Exception e) {

            return false;
        }

    }

}
