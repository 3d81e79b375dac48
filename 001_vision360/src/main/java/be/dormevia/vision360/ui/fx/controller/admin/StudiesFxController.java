/*
 * Admin screen that loads every synced study from the central server into a flat, filterable tree
 * table and offers per-row actions to change the author, manage sharing, or delete a study, plus a
 * CSV export of all studies. Data flows from the server into `studies`, through `filteredStudies`,
 * whose predicate is bound to the filter field, and into the table root. `initialize` must wire
 * the table and the filter before the first load, because `loadStudies` ends by clearing the
 * search field. Active users are cached in `users` and read later to build the author-change combo
 * box. Closing the author dialog reloads the studies from the server.
 */
package be.dormevia.vision360.ui.fx.controller.admin;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.dto.StudyDetailedRefDto;
import be.dormevia.vision360.commons.dto.StudyRefDto;
import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.sharing.SharingController;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.UserFx;
import be.dormevia.vision360.ui.fx.service.FileService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;
import be.dormevia.vision360.ui.fx.utils.DateUtils;
import be.dormevia.vision360.ui.fx.utils.FontIconUtils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("studies.fxml")
public class StudiesFxController extends BaseFxController<Pane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudiesFxController.class);

    /**
     * Accepts every study and is only the starting predicate of `filteredStudies`; `initFilter`
     * replaces it with a binding to the filter text.
     */
    private static final Predicate<StudyTreeObject> BASE_STUDY_FILTER_PREDICATE = studyTreeObject -> true;

    private final StudyService studyService;
    private final UserService userService;
    private final FileService fileService;

    @FXML
    JFXTreeTableView<StudyTreeObject> studyTableView;
    @FXML
    TreeTableColumn<StudyTreeObject, String> authorColumn;
    @FXML
    TreeTableColumn<StudyTreeObject, String> farmColumn;
    @FXML
    TreeTableColumn<StudyTreeObject, String> studyTypeColumn;
    @FXML
    TreeTableColumn<StudyTreeObject, String> studyStatusColumn;
    @FXML
    TreeTableColumn<StudyTreeObject, String> studyDateColumn;
    @FXML
    TreeTableColumn<StudyTreeObject, String> versionColumn;

    @FXML
    private AnchorPane studiesLayout;
    @FXML
    private JFXTextField filterInputField;
    @FXML
    private JFXDialog editAuthorDialog;
    @FXML
    private GridPane editAuthorGrid;
    @FXML
    private Label currentAuthor;
    @FXML
    private JFXDialog sharingPrefDialog;
    @FXML
    private GenericDialogComponent confirmDialog;

    /**
     * Holds only active users, as filtered by `loadUsers`; it is read each time the author-change
     * combo box is built, so it must be loaded before that dialog opens.
     */
    private final ObservableList<UserFx> users = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    private final ObservableList<StudyTreeObject> studies = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * Built when the field is initialised so the table root and the filter binding both use this
     * one view; any `setAll` on `studies` shows up here and in the table without further wiring.
     */
    private final FilteredList<StudyTreeObject> filteredStudies = studies.filtered(BASE_STUDY_FILTER_PREDICATE);

    /**
     * Used as the owner window of the directory chooser in the CSV export.
     */
    private final Stage stage;

    @Autowired
    public StudiesFxController(StudyService studyService, UserService userService, FileService fileService, Stage stage) {
        this.studyService = studyService;
        this.userService = userService;
        this.fileService = fileService;
        this.stage = stage;
    }

    /**
     * Table and filter are set up before the loads, since `loadStudies` calls `clearSearch`, which
     * re-runs the filter predicate over the new rows.
     */
    @Override
    @FXML
    public void initialize() {
        studiesLayout.toFront();
        initTable();
        initFilter();
        loadUsers();
        loadStudies();
    }

    private void initTable() {
        // Each cell value is a new property computed from the DTO when the cell asks for it, not
        // bound to it, so later DTO changes appear only after a table refresh, as the delete
        // action does.
        authorColumn.setCellValueFactory(cellData -> new SimpleStringProperty(studyOf(cellData).getAuthor().getDisplayName()));
        authorColumn.setMinWidth(100);

        farmColumn.setCellValueFactory(cellData -> new SimpleStringProperty(studyOf(cellData).getFarm().getName()));
        farmColumn.setMinWidth(100);
        
        studyTypeColumn.setCellValueFactory(cellData -> {
            StudyDetailedRefDto study = studyOf(cellData);
            // Shows the type identifier followed by the catalog version, for example identifier
            // "ABC" with catalog version 3 gives "ABC (v.3)".
            return new SimpleStringProperty(study.getStudyTypeIdentifier() + " (v." + study.getCatalogVersion().getVersion() + ")");
        });
        studyTypeColumn.setMinWidth(100);
        
        studyStatusColumn.setCellValueFactory(cellData -> new SimpleStringProperty(studyOf(cellData).getStatus().getLabel()));
        studyStatusColumn.setMinWidth(100);
        
        studyDateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(DateUtils.getDateInFrench(studyOf(cellData).getDate())));
        studyDateColumn.setMinWidth(100);
        
        versionColumn.setCellValueFactory(cellData -> new SimpleStringProperty("v." + studyOf(cellData).getVersion()));
        versionColumn.setMinWidth(100);

        // The root's children are `filteredStudies`, and every other item gets an empty list, so
        // the tree is one level deep and behaves as a flat table; the synthetic root is then
        // hidden.
        studyTableView.setRoot(new RecursiveTreeItem<>(parent -> parent == null ? filteredStudies : FXCollections.emptyObservableList()));
        studyTableView.setShowRoot(false);
        studyTableView.setRowFactory(tableView -> {
            final TreeTableRow<StudyTreeObject> row = new TreeTableRow<>();
            row.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
                if (!row.isEmpty()) {
                    // The menu is rebuilt on every menu request, before the row shows it, so it
                    // always reflects the study's current status; a null menu removes any menu
                    // left from an earlier request.
                    row.setContextMenu(getContextualMenu(row.getTreeItem().getValue().getValue()));
                }
            });
            return row;
        });
    }

    /**
     * A menu is built only for PENDING or FINISHED studies; any other status returns null, so such
     * rows show no menu. The sharing item uses the study passed in, while the author and delete
     * items read the table selection when they are clicked.
     */
    private ContextMenu getContextualMenu(StudyDetailedRefDto studyDetailedRefDto) {
        if (StudyStatus.PENDING.equals(studyDetailedRefDto.getStatus()) || StudyStatus.FINISHED.equals(studyDetailedRefDto.getStatus())) {
            MenuItem editAuthorMenuItem = new MenuItem("Changer l'auteur");
            editAuthorMenuItem.setOnAction(event -> editAuthor());
            MenuItem sharingMenuItem = new MenuItem("Gérer les paramètres de partage");
            sharingMenuItem.setOnAction(event -> {
                GenericDialogComponent confirmDialogComponent = new GenericDialogComponent();
                confirmDialogComponent.setConfirmLabel("Terminé");
                confirmDialogComponent.setCancelButtonVisible(false);
                // The sharing controller is created as a child view and given the study's type,
                // farm, author name, the author's managers' display names and the study UUID
                // before it becomes the dialog body.
                FxControllerAndView<SharingController, Pane> sharingPrefControllerAndView = createChild(SharingController.class);
                
                sharingPrefControllerAndView.getController().forStudy(
                        studyDetailedRefDto.getStudyTypeIdentifier(),
                        studyDetailedRefDto.getFarm().getName(),
                        studyDetailedRefDto.getAuthor().getDisplayName(),
                        studyDetailedRefDto.getAuthor().getManagers().stream().map(UserRefDto::getDisplayName).collect(Collectors.toUnmodifiableList()),
                        studyDetailedRefDto.getUuid()
                );

                confirmDialogComponent.setDialogBody(sharingPrefControllerAndView);

                showDialog(confirmDialogComponent);
            });
            MenuItem deleteMenuItem = new MenuItem("Supprimer l'étude");
            deleteMenuItem.setOnAction(event -> {
                // The study is taken from the table selection at click time, not from the row the
                // menu was opened on.
                StudyDetailedRefDto selectedStudy = studyTableView.getSelectionModel().getSelectedItem().getValue().getValue();

                GenericDialogComponent confirmDeletionDialog = new GenericDialogComponent();
                confirmDeletionDialog.setHeadingText("Suppression d'une étude");
                confirmDeletionDialog.setMessageBody(String.format("Vous êtes sur le point de supprimer l'étude de '%s', voulez-vous continuer ?", selectedStudy.getAuthor().getDisplayName()));
                // After the remote delete, the local DTO is marked DELETED and the table is
                // refreshed, so the row stays visible with its status column re-rendered instead
                // of being removed from `studies`.
                confirmDeletionDialog.confirmHandler(() -> {
                    studyService.deleteRemoteStudy(selectedStudy.getUuid());
                    selectedStudy.setStatus(StudyStatus.DELETED);
                    studyTableView.refresh();
                    return true;
                });

                showDialog(confirmDeletionDialog);
            });

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(editAuthorMenuItem, sharingMenuItem, deleteMenuItem);
            return contextMenu;
        }
        
        return null;
    }


    /**
     * Unwraps the cell data in three steps, from tree item to `StudyTreeObject` to the DTO it
     * groups.
     */
    private static StudyDetailedRefDto studyOf(TreeTableColumn.CellDataFeatures<StudyTreeObject, ?> cellDataFeatures) {
        return cellDataFeatures.getValue().getValue().getValue();
    }

    /**
     * A null result, an error flag or missing response data all lead to the generic error dialog
     * and leave the current rows unchanged. The search is cleared in every case.
     */
    public void loadStudies() {
        LOGGER.info("Refreshing study data from remote database");
        HttpTaskExecutionResult<StudyDetailedRefDto[]> httpTaskExecutionResult = studyService.getAllSyncStudiesOnCentralServer();
        if (httpTaskExecutionResult == null || httpTaskExecutionResult.isError() || httpTaskExecutionResult.getResponseData().isEmpty()) {
            showGenericErrorDialog();
        }
        else {
            // `setAll` replaces the contents in one change, so the filtered view and the table
            // update once per load.
            studies.setAll(Arrays.stream(httpTaskExecutionResult.getResponseData().get())
                            .map(StudyTreeObject::new)
                            .collect(Collectors.toCollection(FXCollections::observableArrayList)));
        }
        clearSearch();
    }

    /**
     * Only active users are kept. On any failure the error dialog is shown and the previous
     * `users` contents stay.
     */
    private void loadUsers() {
        HttpTaskExecutionResult<UserDto[]> httpTaskExecutionResult = userService.getAllUsers();
        if (httpTaskExecutionResult == null || httpTaskExecutionResult.isError() || httpTaskExecutionResult.getResponseData().isEmpty()) {
            showGenericErrorDialog();
        }
        else {
            users.setAll(Arrays.stream(httpTaskExecutionResult.getResponseData().get())
                    .filter(UserRefDto::isActive)
                    .map(UserFx::map)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * The server is asked for the CSV only after a directory is chosen; cancelling the chooser
     * returns null and nothing else happens.
     */
    public void exportStudiesCSV() {
        LOGGER.info("Asking server to export all studies in CSV");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        final File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
            String selectedPath = selectedDirectory.getAbsolutePath();
            LOGGER.info("Exporting file at {}", selectedPath);

            HttpTaskExecutionResult<byte[]> allStudiesAsCSV = studyService.getAllStudiesAsCSV();

            if (allStudiesAsCSV != null && !allStudiesAsCSV.isError() && allStudiesAsCSV.getResponseData().isPresent()) {
                // The timestamp has second resolution, and `FileOutputStream` truncates an
                // existing file, so two exports to the same folder within one second write to the
                // same file.
                String exportedFilePath =       selectedDirectory.getAbsolutePath() + "/vision360-etudes-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".csv";
                try (FileOutputStream stream = new FileOutputStream(exportedFilePath)) {
                    stream.write(allStudiesAsCSV.getResponseData().get());

                    confirmDialog.setHeadingText("Le fichier a été sauvé : " + exportedFilePath);
                    confirmDialog.setConfirmLabel("Ouvrir le fichier CSV");
                    confirmDialog.confirmHandler(() -> fileService.openFileWithAppropriateSoftware(exportedFilePath));
                    // The dialog is queued on the JavaFX application thread instead of being shown
                    // directly from this call.
                    Platform.runLater(() -> showDialog(confirmDialog));
                }
                catch (IOException ioe) {
                    // A write failure is only logged; the user gets no dialog in this case.
                    LOGGER.error("Cannot write CSV to " + selectedDirectory.getAbsolutePath(), ioe);
                }
            }
            else {
                // The logged code is null when the result itself is null or carries no error code.
                LOGGER.error("An error occurred while retrieving the studies as CSV, the error code received from the server is {}", allStudiesAsCSV != null && allStudiesAsCSV.getErrorCode().isPresent() ? allStudiesAsCSV.getErrorCode().get() : null);
            }
        }
    }

    private void initFilter() {
        // The filter text is read and lower-cased on every test, and a study matches if the text
        // is a substring of its type, author name, farm name, status label, status constant name
        // or French-formatted date. A blank filter matches all. For example, "pend" matches a
        // study whose status constant is PENDING, whatever its label says.
        Predicate<? super StudyTreeObject> predicate = (studyTreeObject) -> {
            String filter = filterInputField.textProperty().get().toLowerCase();
            StudyDetailedRefDto study = studyTreeObject.getValue();
            return filter.isBlank()
                    || study.getStudyTypeIdentifier().toLowerCase().contains(filter)
                    || study.getAuthor().getDisplayName().toLowerCase().contains(filter)
                    || study.getFarm().getName().toLowerCase().contains(filter)
                    || study.getStatus().getLabel().toLowerCase().contains(filter)
                    || study.getStatus().toString().toLowerCase().contains(filter)
                    || DateUtils.getDateInFrench(study.getDate()).toLowerCase().contains(filter)
            ;
        };
        // The binding returns the same predicate instance each time, but it is invalidated on
        // every text change, which makes the FilteredList re-run the predicate on each keystroke.
        filteredStudies.predicateProperty().bind(Bindings.createObjectBinding(() -> predicate, filterInputField.textProperty()));
    }


    /**
     * Clearing the field invalidates the filter binding, so all loaded studies become visible
     * again.
     */
    public void clearSearch() {
        filterInputField.clear();
    }

    

    /**
     * The closed-handler is set anew on each call, replacing the one from any earlier call, so
     * closing the dialog by any means reloads the studies and shows a changed author.
     */
    private void editAuthor() {
        StudyDetailedRefDto selectedStudy = studyTableView.getSelectionModel().getSelectedItem().getValue().getValue();

        LOGGER.debug("Changement d'auteur pour la study {}", selectedStudy.getUuid());

        editAuthorDialog.setOnDialogClosed(e -> loadStudies());

        fillEditAuthorGridWithInfo(selectedStudy);

        showDialog(editAuthorDialog);
    }

    private void fillEditAuthorGridWithInfo(StudyDetailedRefDto selectedStudy) {
        currentAuthor.setText(selectedStudy.getAuthor().getDisplayName());
        // A new combo box is built each time the dialog opens. It lists active users other than
        // the study's current author, sorted by login, and each entry shows "display name (login)"
        // while carrying the user's UUID as its value. For example, login "jdoe" with display name
        // "J. Doe" appears as "J. Doe (jdoe)".
        JFXComboBox<ComboBoxLabel<String>> newAuthorLogin = new JFXComboBox<>();
        newAuthorLogin.getItems().setAll(users.stream()
                .filter(UserFx::isActive)
                .filter(u -> !u.getLogin().equals(selectedStudy.getAuthorLogin()))
                .sorted(Comparator.comparing(UserFx::getLogin))
                .map(u -> new ComboBoxLabel<>(u.getDisplayName() + " (" + u.getLogin() + ")", u.getUuid()))
                .collect(Collectors.toList()));

        // Whatever sits at column 1, row 1 is removed first, so repeated openings replace the
        // previous combo box instead of stacking a new one on top.
        editAuthorGrid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 1 && GridPane.getColumnIndex(node) == 1);
        editAuthorGrid.add(newAuthorLogin, 1, 1);

        JFXButton editAuthorButton = new JFXButton();
        editAuthorButton.setGraphic(FontIconUtils.createFontIcon("fas-user-check", 20));
        editAuthorButton.setOnAction(event -> {
            ComboBoxLabel<String> authorData = newAuthorLogin.getSelectionModel().getSelectedItem();
            LOGGER.info("Changing author from '{}' to '{}'", selectedStudy.getAuthor().getUuid(), authorData.getValue());
            // The server receives the study UUID and the chosen user's UUID, not a login.
            HttpTaskExecutionResult<StudyRefDto> result = studyService.setNewAuthorToStudy(selectedStudy.getUuid(), authorData.getValue());
            if (result != null && !result.isError() && result.getResponseData().isPresent()) {
                LOGGER.info("Saved study '{}' returned with author login = {}", result.getResponseData().get().getUuid(), result.getResponseData().get().getAuthorLogin());
                // Closing the dialog fires the closed-handler set in `editAuthor`, which reloads
                // the studies.
                closeEditAuthor();
            }
            else {
                // The error code passed on is null when there is no result or the result has no
                // code.
                showErrorDialog(result != null && result.getErrorCode().isPresent() ? result.getErrorCode().get() : null);
            }
        });
        // The button stays disabled until an entry is picked in the combo box, so the confirm
        // action always has a selected user to read.
        editAuthorButton.setDisable(true);
        newAuthorLogin.setOnAction(event -> editAuthorButton.setDisable(false));

        // Same cleanup as for the combo box, here for column 2, row 1, so only one confirm button
        // is ever present.
        editAuthorGrid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 1 && GridPane.getColumnIndex(node) == 2);
        editAuthorGrid.add(editAuthorButton, 2, 1);
    }

    /**
     * Closes the author dialog and brings the studies layout back to the front.
     */
    public void closeEditAuthor() {
        editAuthorDialog.close();
        studiesLayout.toFront();
    }

    /**
     * Closes the sharing dialog and brings the studies layout back to the front.
     */
    public void closeSharingPref() {
        sharingPrefDialog.close();
        studiesLayout.toFront();
    }


    /**
     * Adapts a study DTO to JFoenix's tree model by storing it as the grouped value; `getValue`
     * casts it back, so only `StudyDetailedRefDto` instances may be passed in.
     */
    private static class StudyTreeObject extends RecursiveTreeObject<StudyTreeObject> {

        private StudyTreeObject(StudyDetailedRefDto study) {
            setGroupedValue(study);
        }

        public StudyDetailedRefDto getValue() {
            return (StudyDetailedRefDto) getGroupedValue();
        }
    }
}
