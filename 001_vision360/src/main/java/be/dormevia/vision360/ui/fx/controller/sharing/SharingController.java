/*
 * Spring-managed controller for the sharing panel of one study. It shows the author, the managers,
 * an assignee picker with an add button, and the study's existing sharings, each with a remove
 * button. forStudy hands off to fillSharingPrefGridWithInfo, which clears and rebuilds the grid on
 * every call; adding or removing a sharing calls the server through SharingService and then queues
 * the same rebuild with Platform.runLater. The combo box and sharingDtoCollection are fields
 * reused across rebuilds, while the labels and buttons are created anew each time. Failures go to
 * showErrorDialog, with the server's error code when one is present.
 */
package be.dormevia.vision360.ui.fx.controller.sharing;

import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.enumeration.AccessRight;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.SharingService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;
import be.dormevia.vision360.ui.fx.utils.FontIconUtils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Classe du contrôleur de gestion du partage des études
 */
@Component
@FxmlView(value = "sharing-component.fxml")
public class SharingController extends BaseFxController<Pane> {

    private static final Logger           LOGGER      = LoggerFactory.getLogger(SharingController.class);

    private final StudyService studyService;
    private final ApplicationState        state;
    private final SharingService          sharingService;
    private final UserService             userService;

    /**
     * A single combo box kept across rebuilds. Each item shows "display name (login)" and carries
     * the user's uuid as its value.
     */
    private final JFXComboBox<ComboBoxLabel<String>>  newSharingAssigneeLogin       = new JFXComboBox<>();
    /**
     * Holds the sharings currently listed. It is emptied at the start of every rebuild and
     * refilled from the server's existing sharings.
     */
    private final List<SharingDto>  sharingDtoCollection = FXCollections.observableArrayList();

    @FXML
    private Label studyDesc;
    @FXML
    private GridPane  sharingPrefGrid;
    @FXML
    private VBox      sharingSelection;

    public SharingController(final StudyService studyService,
                             final ApplicationState state,
                             final SharingService sharingService,
                             final UserService userService) {
        this.studyService = studyService;
        this.state = state;
        this.sharingService = sharingService;
        this.userService = userService;
    }

    @Override
    public void initialize() {
        LOGGER.debug("Initializing the {}", getClass().getName());
    }

    /**
     * Affiche les paramètres de partage d'une étude
     *
     * @param studyTypeIdentifier L'identifiant du type d'étude
     * @param studyFarmName       Le nom de l'exploitation
     * @param studyAuthorName     Le nom final de la personne qui a mené l'étude
     * @param managerNames        Liste des noms finaux des utilisateurs qui ont la responsabilité d'un rapport quelconque d'étude
     * @param studyUuid           L'identifiant de l'étude
     */
    public void forStudy(final String studyTypeIdentifier, final String studyFarmName, final String studyAuthorName, final List<String> managerNames, final String studyUuid) {
        LOGGER.debug("Gestion des paramètres de partage pour la study '{}'", studyUuid);
        fillSharingPrefGridWithInfo(studyTypeIdentifier, studyFarmName, studyAuthorName, managerNames, studyUuid);
    }

    /**
     * Met à jour les informations concernant le partage d'une étude
     *
     * @param studyTypeIdentifier L'identifiant du type d'étude
     * @param studyFarmName       Le nom de l'exploitation
     * @param studyAuthorName     Le nom final de la personne qui a mené l'étude
     * @param managerNames        Liste des noms finaux des utilisateurs qui ont la responsabilité d'un rapport quelconque d'étude
     * @param studyUuid           L'identifiant de l'étude
     */
    private void fillSharingPrefGridWithInfo(final String studyTypeIdentifier, final String studyFarmName, final String studyAuthorName, final List<String> managerNames, final String studyUuid) {
        // The grid and the list are cleared first, so repeated calls after an add or a removal do
        // not stack duplicate rows.
        sharingPrefGrid.getChildren().clear();
        sharingDtoCollection.clear();
        studyDesc.setText("Etude de type '" + studyTypeIdentifier + "' pour '" + studyFarmName + "'");

        final Label authorTitle = new Label("Auteur");
        authorTitle.setFont(new Font("Quicksand Bold", 15));
        sharingPrefGrid.add(authorTitle, 0, 0);
        sharingPrefGrid.add(new Label(studyAuthorName), 1, 0);
        // Row 0 always shows the author with read-write access. Managers follow, each with
        // read-only access.
        sharingPrefGrid.add(new Label(AccessRight.READ_WRITE.getLabel()), 2, 0);
        // The row counter is an AtomicInteger because the lambdas below need an effectively final
        // variable, and the queued runLater blocks keep advancing it after this method returns.
        // With two managers, for example, the managers take rows 1 and 2, the add row is 3, and
        // existing sharings start at row 4.
        final AtomicInteger row = new AtomicInteger(1);

        // Managers
        for (final String manager : CollectionUtils.emptyIfNull(managerNames)) {
            final Label managerTitle = new Label("Responsable");
            managerTitle.setFont(new Font("Quicksand Bold", 15));
            sharingPrefGrid.add(managerTitle, 0, row.get());
            sharingPrefGrid.add(new Label(manager), 1, row.get());
            sharingPrefGrid.add(new Label(AccessRight.READ_ONLY.getLabel()), 2, row.get());
            row.getAndIncrement();
        }
        final Label sharingTitle = new Label("Partage");
        sharingTitle.setFont(new Font("Quicksand Bold", 15));
        sharingPrefGrid.add(sharingTitle, 0, row.get());
        // The add row puts the reused combo box in column 1 and the add button in column 2.
        sharingPrefGrid.add(newSharingAssigneeLogin, 1, row.get());

        final JFXButton addSharingButton = new JFXButton();
        addSharingButton.setGraphic(FontIconUtils.createFontIcon("fas-user-check", 20));
        addSharingButton.setOnAction(event -> {
            final ComboBoxLabel<String> sharingData = newSharingAssigneeLogin.getSelectionModel().getSelectedItem();
            LOGGER.info("Adding sharing for '{}' ", sharingData.getValue());
            try {
                // The selected item's value is the user's uuid, which the server receives as the
                // assignee.
                final HttpTaskExecutionResult<SharingDto> result = sharingService.addSharing(studyUuid, sharingData.getValue());
                if (result != null && !result.isError() && result.getResponseData().isPresent()) {
                    LOGGER.info("Sharing for '{}' has been created", result.getResponseData().get().getAssignee().getLogin());
                    // The new sharing is appended locally, but the rebuild queued next clears the
                    // list and reloads it from the server.
                    sharingDtoCollection.add(result.getResponseData().get());
                    Platform.runLater(() -> fillSharingPrefGridWithInfo(studyTypeIdentifier, studyFarmName, studyAuthorName, managerNames, studyUuid));
                } else {
                    // Something happened while adding the sharing
                    final ErrorCode errorCode = result != null && result.getErrorCode().isPresent() ? result.getErrorCode().get() : null;
                    showErrorDialog(errorCode);
                }
            } catch (final Exception e) {
                LOGGER.error("An error occurred while adding a new sharing", e);
                showErrorDialog(null);
            }
        });
        // The button starts disabled on every rebuild and becomes enabled on the combo box's next
        // action event.
        addSharingButton.setDisable(true);
        // Enable the add button once an assignee has been chosen
        newSharingAssigneeLogin.setOnAction(event -> addSharingButton.setDisable(false));
        sharingPrefGrid.add(addSharingButton, 2, row.get());
        row.getAndIncrement();

        // Available and existing sharings
        try {
            // Existing sharings are requested only after the available ones succeed, inside the
            // queued block, so the combo box is filled before the existing rows are drawn.
            final HttpTaskExecutionResult<SharingDto[]> httpTaskExecutionResult = sharingService.getAvailableSharingsForStudy(studyUuid);
            if (httpTaskExecutionResult != null && !httpTaskExecutionResult.isError() && httpTaskExecutionResult.getResponseData().isPresent()) {
                Platform.runLater(() -> {
                    // The assignees of the available sharings are sorted by display name and
                    // become combo items labelled "display name (login)", with the uuid as the
                    // value.
                    newSharingAssigneeLogin.getItems().setAll(Arrays.stream(httpTaskExecutionResult.getResponseData().get()).map(SharingDto::getAssignee).sorted(Comparator.comparing(UserRefDto::getDisplayName)).map(
                            userRefDto -> new ComboBoxLabel<>(userRefDto.getDisplayName() + " (" + userRefDto.getLogin() + ")", userRefDto.getUuid())).collect(Collectors.toList()));
                    // Handle the existing sharings
                    final HttpTaskExecutionResult<SharingDto[]> resultForExistingSharings = sharingService.getExistingSharingsForStudy(studyUuid);
                    if (resultForExistingSharings != null && !resultForExistingSharings.isError() && resultForExistingSharings.getResponseData().isPresent()) {
                        // This second runLater draws the existing rows in a later UI pulse. They
                        // continue from the row the counter reached after the add row.
                        Platform.runLater(() -> {
                            // The list is filled from a clone of the response array rather than
                            // from the array itself.
                            sharingDtoCollection.addAll(Arrays.asList(resultForExistingSharings.getResponseData().get().clone()));
                            for (final SharingDto sharing : CollectionUtils.emptyIfNull(sharingDtoCollection)) {
                                final Label existingSharingTitle = new Label("Partage");
                                existingSharingTitle.setFont(new Font("Quicksand Bold", 15));
                                sharingPrefGrid.add(existingSharingTitle, 0, row.get());
                                sharingPrefGrid.add(new Label(sharing.getAssignee().getDisplayName()), 1, row.get());
                                // Every listed sharing is labelled read-only, and its remove
                                // button goes in column 3.
                                sharingPrefGrid.add(new Label(AccessRight.READ_ONLY.getLabel()), 2, row.get());

                                final JFXButton removeSharingButton = new JFXButton();
                                removeSharingButton.setGraphic(FontIconUtils.createFontIcon("far-trash-alt", 20));
                                removeSharingButton.setOnAction(event -> {
                                    LOGGER.info("Remove sharing to '{}'", sharing.getAssignee().getLogin());
                                    sharingService.deleteSharing(sharing.getUuid());
                                    LOGGER.info("Sharing for '{}' has been removed", sharing.getAssignee().getLogin());
                                    // After the delete call, the entry is dropped from the list by
                                    // matching uuid and a full rebuild is queued.
                                    sharingDtoCollection.removeIf(s -> s.getUuid().equals(sharing.getUuid()));
                                    Platform.runLater(() -> fillSharingPrefGridWithInfo(studyTypeIdentifier, studyFarmName, studyAuthorName, managerNames, studyUuid));
                                });
                                sharingPrefGrid.add(removeSharingButton, 3, row.get());
                                row.getAndIncrement();
                            }
                        });
                    } else {
                        // When the existing sharings cannot be read, the error dialog is shown and
                        // no sharing rows are added below the add row.
                        showErrorDialog((resultForExistingSharings != null && resultForExistingSharings.getErrorCode().isPresent()) ? resultForExistingSharings.getErrorCode().get() : null);
                    }
                });
            } else {
                // Something happened while getting available sharings
                Platform.runLater(() -> showErrorDialog((httpTaskExecutionResult != null && httpTaskExecutionResult.getErrorCode().isPresent()) ? httpTaskExecutionResult.getErrorCode().get() : null));
            }
        } catch (final Exception e) {
            // Any exception from the request is logged and reported on the FX thread with a null
            // error code.
            LOGGER.error("An error occurred while fetching available sharings for study", e);
            Platform.runLater(() -> showErrorDialog(null));
        }
    }
}
