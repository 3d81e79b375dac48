/*
 * Controller for the designer screen that edits one study type. setDesignItem is the entry point:
 * it binds the name field and draws every theme, question group and question of the catalogue as
 * grid rows with selection checkboxes. While drawing, it fills allQuestions and checkBoxMap, which
 * the PDF/CSV exports and the "select all" context menus read later. The same screen can swap its
 * centre for a test study editor and back, reusing an existing admin test study when one is found.
 * A report tab shows, downloads or replaces the study type's ZIP reporting template. Templates are
 * stored once per SHA-256 hash of the archive bytes, and that hash is kept on the study type.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.entity.ReportingTemplate;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.report.StudyTypeContentCSVReportService;
import be.dormevia.vision360.report.StudyTypeContentPDFReportService;
import be.dormevia.vision360.report.StudyTypeContentReportService;
import be.dormevia.vision360.ui.fx.application.AsyncHandlerSupplier;
import be.dormevia.vision360.ui.fx.component.AutoSelectableCheckBox;
import be.dormevia.vision360.ui.fx.controller.study.StudyEditorFxController;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeContentDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.enumeration.ErrorMessage;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerThemeFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;
import be.dormevia.vision360.ui.fx.service.FileService;
import be.dormevia.vision360.ui.fx.service.StudyService;

import com.google.common.hash.Hashing;
import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView(value = "study-type-design-editor.fxml")
public class StudyTypeEditorFxController extends DesignerItemEditorFxController<DesignerStudyTypeFx> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyTypeEditorFxController.class);

    /**
     * Theme labels use 16 pt extra bold and group labels 14 pt bold italic, so the grid reads as a
     * three-level hierarchy with questions at 14 pt regular.
     */
    private static final Font QUICKSAND_THEME = Font.font("Quicksand", FontWeight.EXTRA_BOLD, FontPosture.REGULAR, 16);
    private static final Font QUICKSAND_QUESTION_GROUP = Font.font("Quicksand", FontWeight.BOLD, FontPosture.ITALIC, 14);
    /**
     * Package-private, unlike the two fonts above, so classes of the same package can reach these.
     */
    static final Font QUICKSAND_QUESTION = Font.font("Quicksand", FontWeight.NORMAL, FontPosture.REGULAR, 14);
    static final Font QUICKSAND_TOOLTIP = Font.font("Quicksand", FontWeight.NORMAL, FontPosture.REGULAR, 16);

    @FXML
    private BorderPane mainPanel;
    @FXML
    private GridPane studyTypeGridPane;
    @FXML
    private GridPane studyTypeReportGridPane;
    @FXML
    private GenericDialogComponent noFarmError;
    @FXML
    private JFXButton testStudyButton;
    @FXML
    private JFXButton goBackToStudyTypeButton;
    @FXML
    private VBox studyTypePanel;
    @FXML
    private VBox headerVbox;
    @FXML
    private GenericDialogComponent confirmDialog;

    @FXML
    protected Label nameError;

    /**
     * Names of the questions stored as content of this study type, reloaded from the DAO on each
     * setDesignItem call.
     */
    private final Set<String> questionNamesIncludedInStudyType = new HashSet<>();
    /**
     * One pair per drawn question row, in grid order, linking the question to its selection model;
     * this list is what the report services receive.
     */
    private List<Pair<DesignerQuestionFx, StudyTypeQuestionSelectionFx>> allQuestions = new ArrayList<>();
    /**
     * Question name to its checkbox, used by the "select all" menus; a second row with the same
     * name replaces the earlier entry.
     */
    private Map<String, AutoSelectableCheckBox> checkBoxMap = new HashMap<>();

    private final FileService fileService;
    private final StudyTypeContentPDFReportService studyTypeContentPDFReportService;
    private final StudyTypeContentCSVReportService studyTypeContentCSVReportService;
    private final StudyTypeContentDao studyTypeContentDao;
    private final StudyService studyService;
    private final StudyTypeDao studyTypeDao;
    private final ReportingTemplateDao reportingTemplateDao;
    private final Stage stage;
    /**
     * Admin test study of this study type, null until one exists; testCatalog creates it on first
     * use and reuses it on later runs.
     */
    private Study ongoingTestStudy;
    /**
     * Tree item being edited; its value supplies the selection model for each question drawn in
     * the grid.
     */
    private TreeItem<DesignerStudyTypeFx> selectedItem;

    /**
     * All collaborators arrive through constructor injection; the stage is used as the owner of
     * the file and directory choosers.
     */
    @SuppressWarnings("java:S107") // Constructing a Component necessitates at least one argument per service/property
    public StudyTypeEditorFxController(final FileService fileService,
                                       final StudyTypeContentPDFReportService studyTypeContentPDFReportService,
                                       final StudyTypeContentCSVReportService studyTypeContentCSVReportService,
                                       final StudyTypeContentDao studyTypeContentDao,
                                       final StudyService studyService,
                                       final StudyTypeDao studyTypeDao,
                                       final ReportingTemplateDao reportingTemplateDao,
                                       final Stage stage) {
        this.fileService = fileService;
        this.studyTypeContentPDFReportService = studyTypeContentPDFReportService;
        this.studyTypeContentCSVReportService = studyTypeContentCSVReportService;
        this.studyTypeContentDao = studyTypeContentDao;
        this.studyService = studyService;
        this.studyTypeDao = studyTypeDao;
        this.reportingTemplateDao = reportingTemplateDao;
        this.stage = stage;
    }

    /**
     * Initializes the {@code StudyTypeEditorFxController}
     */
    @Override
    @FXML
    public void initialize() {
        // The name error stays hidden until the name field loses focus while blank.
        nameError.setVisible(false);
    }

    /**
     * {@inheritDoc}
     * Also creates and places the {@link Node} components to the UI
     * Each {@link Node} component reflects one of the study type questions
     *
     * @param selectedItem {@link TreeItem} representing the composition of the study type
     */
    @Override
    public void setDesignItem(final TreeItem<DesignerStudyTypeFx> selectedItem) {
        // Runs first because every following line reads modelItem.
        super.setDesignItem(selectedItem);
        this.selectedItem = selectedItem;
        this.displayName.textProperty().setValue(modelItem.getIdentifier().get());
        // Reacts only when focus is lost (newValue false). A blank name shows the mandatory-field
        // message and leaves the model's identifier unchanged. Any other text hides the error and
        // is copied into the identifier.
        this.displayName.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (StringUtils.isBlank(displayName.textProperty().getValue())) {
                    setStyleOnNameField(false, ErrorMessage.FIELD_IS_MANDATORY.getMessage());
                } else {
                    setStyleOnNameField(true, StringUtils.EMPTY);
                    modelItem.getIdentifier().setValue(displayName.getText());
                }
            }
        });
        // Cleared before reloading so names from a previously edited item do not remain.
        questionNamesIncludedInStudyType.clear();
        studyTypeContentDao
                .findAllByStudyType_Uuid(modelItem.getUuid().get())
                .forEach(stc -> questionNamesIncludedInStudyType.add(stc.getQuestionName()));
        // Grid and allQuestions are emptied so a repeated call redraws rather than appends rows.
        // The theme list is copied because initThemeSelection removes items from the list it is
        // given.
        studyTypeGridPane.getChildren().clear();
        allQuestions.clear();
        initThemeSelection(0, new ArrayList<>(this.modelItem.getCatalogFx().getThemes()));
        // A non-null result means a test was already started, so the button label offers to
        // continue it instead of starting one.
        ongoingTestStudy = studyService.getAdminTestStudy(studyTypeDao.findByUuid(modelItem.getUuid().get()));
        if (ongoingTestStudy != null) {
            testStudyButton.setText("Continuer mon test");
        }
        // The test button stays disabled for as long as the catalogue reports an error.
        testStudyButton.disableProperty().bind(this.modelItem.getCatalogFx().getInError());
        initReportTab();
    }

    /**
     * Adds a theme to the grid pane, then the remaining themes (recursive)
     * Once the row index exceeds a given threshold, the remaining themes are added later on the FX thread
     *
     * @param row    Row index
     * @param themes List of themes to be added to the grid pane
     */
    private void initThemeSelection(int row, List<DesignerThemeFx> themes) {
        // End of recursion: every theme of the copied list has been drawn.
        if (themes.isEmpty()) {
            return;
        }

        // Consumes the head of the list, so each recursive or deferred call continues with the
        // themes not yet drawn.
        DesignerThemeFx theme = themes.remove(0);
        LOGGER.debug("Drawing theme: "+theme.getDisplayName().getValue());
        Label themeLabel = new Label(theme.getDisplayName().getValue());
        themeLabel.setFont(QUICKSAND_THEME);
        ContextMenu themeContextMenu = new ContextMenu();
        MenuItem selectAllThemeMenu = new MenuItem("S\u00e9l\u00e9ctionner tous les \u00e9l\u00e9ments du th\u00eame");
        selectAllThemeMenu.setOnAction(actionEvent -> {
            LOGGER.info("Select all (theme)");
            selectAllGroups(theme.getQuestionGroupFxes());
        });
        // "Select all" is disabled whenever the catalogue is not editable, and re-enabled by the
        // binding if that changes.
        selectAllThemeMenu.disableProperty().bind(theme.getCatalogue().getEditable().not());
        themeContextMenu.getItems().addAll(selectAllThemeMenu);
        themeLabel.contextMenuProperty().setValue(themeContextMenu);
        // Column layout: theme label at column 0 spanning 5 columns, group label at column 1
        // spanning 4, then checkbox, icon, name and display name in columns 2 to 5 for each
        // question.
        studyTypeGridPane.add(themeLabel, 0, row, 5, 1);
        ++row;
        for (DesignerQuestionGroupFx questionGroup : CollectionUtils.emptyIfNull(theme.getQuestionGroupFxes())) {
            LOGGER.debug("Drawing question group: {}", questionGroup.getDisplayName().getValue());
            Label groupLabel = new Label(questionGroup.getDisplayName().getValue());
            groupLabel.setFont(QUICKSAND_QUESTION_GROUP);
            ContextMenu groupContextMenu = new ContextMenu();
            MenuItem selectAllGroupMenu = new MenuItem("S\u00e9l\u00e9ctionner tous les \u00e9l\u00e9ments du groupe");
            selectAllGroupMenu.setOnAction(actionEvent -> {
                LOGGER.info("Select all (group)");
                selectAllQuestions(questionGroup.getQuestions());
            });
            selectAllGroupMenu.disableProperty().bind(theme.getCatalogue().getEditable().not());
            groupContextMenu.getItems().addAll(selectAllGroupMenu);
            groupLabel.contextMenuProperty().setValue(groupContextMenu);
            studyTypeGridPane.add(groupLabel, 1, row, 4, 1);
            ++row;
            for (DesignerQuestionFx question : CollectionUtils.emptyIfNull(questionGroup.getQuestions())) {
                LOGGER.debug("Drawing question: {}", question.getName().getValue());
                // The selection model is looked up on the tree item's value by question name and
                // wrapped into the row's UI components.
                StudyTypeQuestionSelectionComponents selectionComponents = new StudyTypeQuestionSelectionComponents(selectedItem.getValue().getQuestionSelection(question.getName().get()));
                AutoSelectableCheckBox checkBox = selectionComponents.getCheckBox();
                studyTypeGridPane.add(checkBox, 2, row, 1, 1);
                studyTypeGridPane.add(selectionComponents.getIcon(), 3, row, 1, 1);
                studyTypeGridPane.add(selectionComponents.getName(), 4, row, 1, 1);
                studyTypeGridPane.add(selectionComponents.getDisplayName(), 5, row, 1, 1);
                // Both records are made together, so every drawn checkbox has a matching entry in
                // allQuestions and checkBoxMap.
                allQuestions.add(Pair.of(question, selectionComponents.getStudyTypeQuestionSelection()));
                checkBoxMap.put(question.getName().getValue(), checkBox);
                ++row;
            }
        }
        // row is never reset between themes. For example, a first theme filling rows 0 to 9
        // recurses at once; a second one ending at row 18 exceeds 15, so the rest is handed to
        // Platform.runLater. From then on each later theme is drawn in its own deferred call,
        // which lets the FX thread repaint between them.
        if (row > 15) {
            // Effectively final copy required by the lambda.
            final int nextRow = row;
            Platform.runLater(() -> initThemeSelection(nextRow, themes));
        } else {
            initThemeSelection(row, themes);
        }
    }

    /**
     * Selects all the questions of the given groups
     *
     * @param designerQuestionGroupFxCollection The collection of groups to be selected
     */
    private void selectAllGroups(Collection<DesignerQuestionGroupFx> designerQuestionGroupFxCollection) {
        // A null group collection is treated as empty; each group delegates to selectAllQuestions.
        for (final DesignerQuestionGroupFx questionGroup : CollectionUtils.emptyIfNull(designerQuestionGroupFxCollection)) {
            selectAllQuestions(questionGroup.getQuestions());
        }
    }

    /**
     * Selects all of the questions in the given list
     *
     * @param designerQuestionFxCollection The collection of questions to be selected
     */
    private void selectAllQuestions(Collection<DesignerQuestionFx> designerQuestionFxCollection) {
        for (final DesignerQuestionFx question : CollectionUtils.emptyIfNull(designerQuestionFxCollection)) {
            String questionName = question.getName().getValue();
            LOGGER.debug("Firing on {}", questionName);
            // Lookup is by question name. A question without a drawn checkbox is only logged as a
            // warning and skipped.
            final AutoSelectableCheckBox checkBox = checkBoxMap.get(questionName);
            if (checkBox != null) {
                LOGGER.debug("Checkbox for {} is found !", questionName);
                checkBox.fireToTrue();
            } else {
                LOGGER.warn("Checkbox for {} is not found !", questionName);
            }
        }
    }

    /**
     * FXML handler: exports the current selection through the PDF report service.
     */
    @FXML
    private void printStudyTypeContentInPDF() {
        this.printStudyTypeContentInFile(studyTypeContentPDFReportService);
    }

    /**
     * FXML handler: exports the current selection through the CSV report service.
     */
    @FXML
    private void printStudyTypeContentInCSV() {
        this.printStudyTypeContentInFile(studyTypeContentCSVReportService);
    }

    /**
     * The format-specific service does the writing; this method only picks a directory, starting
     * at the user's home. Cancelling the chooser (null) ends without any dialog.
     */
    private void printStudyTypeContentInFile(StudyTypeContentReportService service) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        //Set default location as user's home
        directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            String path = selectedDirectory.getAbsolutePath();
            // Receives allQuestions, so the report covers the rows drawn so far. A blank returned
            // filename is treated as a failed generation.
            String reportFilename = service.generateReport(modelItem, allQuestions, path);
            confirmDialog.setCancelLabel("Fermer");
            // On success the dialog shows the full path, directory and filename joined with "/",
            // and offers a button that opens that same path.
            if (StringUtils.isNotBlank(reportFilename)) {
                confirmDialog.setHeadingText("Le rapport a été généré à : " + path + "/" + reportFilename);
                confirmDialog.setConfirmButtonVisible(true);
                confirmDialog.setConfirmLabel("Ouvrir le rapport");
                confirmDialog.confirmHandler(() -> fileService.openFileWithAppropriateSoftware(path + "/" + reportFilename));
            } else {
                // On failure only the close button remains visible.
                confirmDialog.setConfirmButtonVisible(false);
                confirmDialog.setHeadingText("Une erreur est survenue pendant la génération du rapport ...");

            }
            showDialog(confirmDialog);
        }
    }

    /**
     * Hides the header and test button, shows a loading panel, and hands the creation of a study
     * editor to an AsyncHandlerSupplier. Its success handler puts the editor view in the centre
     * and shows the back button.
     */
    @FXML
    private void testCatalog() {
        headerVbox.setVisible(false);
        headerVbox.setManaged(false);
        testStudyButton.setVisible(false);
        testStudyButton.setManaged(false);
        mainPanel.setCenter(getLoadingPanel("Chargement de l'étude de test..."));
        AsyncHandlerSupplier<Pane> asyncCatalogLauncher = new AsyncHandlerSupplier<>(() -> {
            FxControllerAndView<StudyEditorFxController, Pane> studyEditor = createChild(StudyEditorFxController.class);
            // A test study is created only when none was found or created before, so repeated runs
            // continue the same study.
            if (ongoingTestStudy == null) {
                ongoingTestStudy = studyService.createTestStudy(studyTypeDao.findByUuid(modelItem.getUuid().get()), modelItem.getCatalogFx().getVersionValue());
            }
            studyEditor.getController().init(ongoingTestStudy.getUuid());
            return studyEditor.getView().get();
        });
        asyncCatalogLauncher.setOnSucceeded(event -> {
            goBackToStudyTypeButton.setVisible(true);
            goBackToStudyTypeButton.setManaged(true);
            mainPanel.setCenter(asyncCatalogLauncher.getValue());
            testStudyButton.setText("Continuer mon test");
        });
        // On failure the failure is logged, the normal editor view is restored through
        // goBackToStudyType, and the noFarmError dialog is shown.
        asyncCatalogLauncher.setOnFailed(event -> {
            LOGGER.error("An error occurred while opening the test study", event.getSource().getException());
            goBackToStudyType(null);
            showDialog(noFarmError);
        });
        asyncCatalogLauncher.start();
    }

    /**
     * Reverses testCatalog's layout changes: header and test button back, back button hidden,
     * studyTypePanel back in the centre. The event argument is not read, which is why the failure
     * path can pass null.
     */
    public void goBackToStudyType(final ActionEvent actionEvent) {
        headerVbox.setVisible(true);
        headerVbox.setManaged(true);
        testStudyButton.setVisible(true);
        testStudyButton.setManaged(true);
        goBackToStudyTypeButton.setVisible(false);
        goBackToStudyTypeButton.setManaged(false);
        mainPanel.setCenter(studyTypePanel);
    }

    /**
     * Initializes the model report tab with appropriate buttons and links
     */
    private void initReportTab() {
        // Cleared because the tab is rebuilt after each successful archive upload.
        studyTypeReportGridPane.getChildren().clear();

        // Label part
        studyTypeReportGridPane.add(new Label("Modèle de rapport actuel :"), 0, 0);
        studyTypeReportGridPane.add(new Label("Charger un nouveau modèle :"), 0, 1);

        // The tab needs the persisted study type for its hash and for saving; an unsaved one stops
        // with a RuntimeException.
        StudyType persistedStudyType = studyTypeDao.findByUuid(modelItem.getUuid().get());

        if (persistedStudyType == null) {
            throw new RuntimeException("StudyType cannot be null");
        }

        // Right part
        // If a report exists, its hash is stored on the study type
        ReportingTemplate reportingTemplate = null;
        // Without a stored hash no lookup is made; a hash that matches no template also ends with
        // "Aucun".
        if (StringUtils.isNotBlank(persistedStudyType.getReportHash())) {
            reportingTemplate = reportingTemplateDao.findReportingTemplateByHash(persistedStudyType.getReportHash());
        }

        if (reportingTemplate == null) {
            studyTypeReportGridPane.add(new Label("Aucun"), 1, 0);
        } else {

            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(10);

            // Add button to download report, named after the study type identifier
            final String finalZipName = persistedStudyType.getIdentifier() + "-modele-rapport.zip";
            JFXButton modelButton = new JFXButton(finalZipName);
            modelButton.getStyleClass().add("contoured-button");

            // Copy assigned once so the lambda can capture it.
            ReportingTemplate report = reportingTemplate; // Set as final for the use of lambda expression
            modelButton.setOnAction(actionEvent -> {
                DirectoryChooser directoryChooser = new DirectoryChooser();

                directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));

                File selectedDirectory = directoryChooser.showDialog(stage);


                if (selectedDirectory != null) {

                    // Writes the stored template bytes to that name in the chosen directory;
                    // FileOutputStream replaces any existing file of the same name.
                    try (FileOutputStream stream = new FileOutputStream(selectedDirectory.getAbsolutePath() + "/" + finalZipName)) {
                        stream.write(report.getData());
                    } catch (IOException ioe) {
                        LOGGER.error("Cannot write ZIP to " + selectedDirectory.getAbsolutePath(), ioe);
                        showGenericErrorDialog();
                    }
                }
            });
            hBox.getChildren().add(modelButton);
            // The template's shortened hash is shown next to the download button.
            hBox.getChildren().add(new Label("(" + reportingTemplate.prettyHash() + ")"));
            studyTypeReportGridPane.add(hBox, 1, 0);
            // The creation date appears in a third column only when set, formatted like
            // "05/03/2024 à 14:07:09".
            if (reportingTemplate.getCreation_date() != null) {
                studyTypeReportGridPane.add(new Label("Version du " + reportingTemplate.getCreation_date().format(DateTimeFormatter.ofPattern("dd/MM/yyyy à HH:mm:ss"))), 2, 0);
            }
        }

        // Load new report part
        FileChooser fileChooser = new FileChooser();
        JFXButton openButton = new JFXButton("Sélectionner une archive");
        openButton.getStyleClass().add("contoured-button");

        // The disable binding follows the catalogue's editable flag. The click handler, though, is
        // attached only if the catalogue is editable when this tab is built.
        openButton.disableProperty().bind(modelItem.getCatalogFx().getEditable().not());
        if (modelItem.getCatalogFx().getEditable().get()) {
            openButton.setOnAction(actionEvent -> {
                fileChooser.setTitle("Sélectionner une archive");

                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

                fileChooser.getExtensionFilters().setAll(
                        new FileChooser.ExtensionFilter("Archives (ZIP)", "*.zip"));
                File file = fileChooser.showOpenDialog(stage);
                if (file != null) {
                    LOGGER.info("Archive is at {}", file.getAbsolutePath());
                    // The archive must pass checkArchiveContent before its bytes are read or
                    // anything is saved.
                    if (checkArchiveContent(file.getAbsolutePath())) {
                        try {
                            byte[] fileContent = Files.readAllBytes(file.toPath());
                            // SHA-256 of the whole file as a hex string; identical archives give
                            // the same hash and so share one stored template.
                            String hash = Hashing.sha256().newHasher().putBytes(fileContent).hash().toString();
                            // The study type is pointed at the new hash and saved below, whether
                            // or not a template with that hash already existed.
                            persistedStudyType.setReportHash(hash);

                            // Save this information if the hash is new
                            ReportingTemplate newReportingTemplate = reportingTemplateDao.findReportingTemplateByHash(hash);
                            // Only an unseen hash creates a template holding the archive bytes.
                            if (newReportingTemplate == null) {
                                LOGGER.info("Archive with a new hash. Let's save it !");
                                newReportingTemplate = new ReportingTemplate();
                                newReportingTemplate.setHash(hash);
                                newReportingTemplate.setData(fileContent);
                                reportingTemplateDao.save(newReportingTemplate);
                            }

                            studyTypeDao.save(persistedStudyType);

                            // Rebuilds the tab so the current-template row shows the uploaded
                            // archive.
                            initReportTab();

                            LOGGER.info("Archive uploaded !");
                        } catch (IOException ioe) {
                            LOGGER.error("Cannot read ZIP", ioe);
                            showGenericErrorDialog();
                        }
                    } else {
                        // A failed content check shows an error dialog that has no cancel button.
                        LOGGER.error("The ZIP archive does not contain rapport.html, rapport.css and/or images folder.");
                        GenericDialogComponent genericDialogComponent = new GenericDialogComponent();
                        genericDialogComponent.setMessageBody("L'archive ne contient pas les fichiers recquis (rapport.html, rapport.css et/ou images). Veuillez consulter la documentation pour plus d'informations.");
                        genericDialogComponent.setHeadingText("Une erreur s'est produite");
                        genericDialogComponent.setCancelButtonVisible(false);
                        showDialog(genericDialogComponent);
                    }
                }
            });
        }

        studyTypeReportGridPane.add(openButton, 1, 1);
    }

    /**
     * Returns true only if the ZIP holds an entry named exactly rapport.html and one named exactly
     * rapport.css, ignoring case, plus any entry whose name contains "images/". For example,
     * "rapport.html", "RAPPORT.CSS" and "images/logo.png" pass. "site/rapport.html" does not count
     * as the HTML file, while "site/images/a.png" counts as images.
     */
    private boolean checkArchiveContent(String zipFullPath) {
        boolean hasHtml = false;
        boolean hasCss = false;
        boolean hasImages = false;
        try (ZipFile zipFile = new ZipFile(zipFullPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equalsIgnoreCase("rapport.html")) {
                    hasHtml = true;
                } else if (entry.getName().equalsIgnoreCase("rapport.css")) {
                    hasCss = true;
                } else if (entry.getName().contains("images/")) {
                    hasImages = true;
                }
            }
        } catch (IOException e) {
            // An unreadable archive is only logged; the flags found so far are kept, so the result
            // is false unless all three were already seen.
            LOGGER.error("Cannot read ZIP", e);
        }
        return hasHtml && hasCss && hasImages;
    }

    /**
     * Displays an error message for the given field
     *
     * @param valid       Whether the input in the field is correct or not
     * @param explanation For an incorrect value, 'explanation' can be used to directly call the end-user to action
     */
    private void setStyleOnNameField(boolean valid, String explanation) {
        // With valid true the explanation is ignored and the label is just hidden; otherwise the
        // label shows the explanation.
        if (valid) {
            nameError.setVisible(false);
        } else {
            nameError.setText(explanation);
            nameError.setVisible(true);
        }
    }
}
