/*
 * Shows the user's studies in a flat, filterable tree table and lets them open, share, delete,
 * migrate or copy a study. The shared StudyListFx model holds the study list, its filtered view
 * and the current selections. The table selection listener sets the selected study, and the two
 * combo box listeners set the selected study type and catalog version. The menu actions, migration
 * dialog handlers and delete and copy actions read those selections back. The initialize method
 * wires the columns, the root item, the listeners, the combo converters, the row factory and
 * finally the filter predicate binding.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.RootNavigator;
import be.dormevia.vision360.ui.fx.controller.common.FarmInfoFxController;
import be.dormevia.vision360.ui.fx.controller.sharing.SharingController;
import be.dormevia.vision360.ui.fx.model.CatalogVersionFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.model.UserFx;
import be.dormevia.vision360.ui.fx.model.UserRefFx;
import be.dormevia.vision360.ui.fx.model.workspace.StudyListFx;
import be.dormevia.vision360.ui.fx.service.InternetConnectionService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.fx.utils.DateUtils;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;

import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a fresh controller, with its own FXML-injected controls, each time Spring
 * is asked for one; the view comes from studies.fxml.
 */
@Component
@Scope("prototype")
@FxmlView("studies.fxml")
public class StudyListFxController extends BaseFxController<Pane> {

	private final static Logger LOGGER = LoggerFactory.getLogger(StudyListFxController.class);

	private final StudyService studyService;
	private final StudyTypeService studyTypeService;

	private final RootNavigator navigator;

	private final ApplicationState applicationState;

	/**
	 * Shared list model that holds the source studies, the filtered list shown in the table and
	 * the selected study, study type and catalog version.
	 */
	private final StudyListFx studyListFx;

	private final InternetConnectionService internetConnectionService;
	private final UserService userService;

	@FXML
	private JFXTreeTableView<StudyListFx.StudyTreeObject> studyTableView;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> authorColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> farmColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> typeColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> statusColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> dateColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, String> versionColumn;

	@FXML
	private TreeTableColumn<StudyListFx.StudyTreeObject, Label> syncColumn;

	@FXML
	private JFXTextField filterInputField;

	/**
	 * Nested controller from the included FXML; the table selection listener passes it the
	 * selected study's farm.
	 */
	@FXML
	private FarmInfoFxController farmInfoController;

	@FXML
	private GenericDialogComponent confirmDialog;

	/**
	 * Opened by prepareAndOpenMigrationDialog and closed by both the confirm and cancel handlers.
	 */
	@FXML
	private JFXDialog migrationDialog;

	@FXML
	private JFXComboBox<StudyTypeFx> studyTypeComboBox;

	@FXML
	private JFXComboBox<CatalogVersionFx> catalogComboBox;

	@FXML
	private JFXButton confirmMigrationButton;

	public StudyListFxController(final StudyService studyService,
								 final StudyTypeService studyTypeService,
								 final RootNavigator navigator,
								 final ApplicationState applicationState,
								 final InternetConnectionService internetConnectionService,
								 final StudyListFx studyListFx,
			   					 final UserService userService) {
		this.studyService = studyService;
		this.studyTypeService = studyTypeService;
		this.navigator = navigator;
		this.applicationState = applicationState;
		this.internetConnectionService = internetConnectionService;
		this.studyListFx = studyListFx;
		this.userService = userService;
	}

	@Override
	public void initialize() {
		studyListFx.loadStudies();
		// The author, farm, status and date cells wrap a one-off SimpleStringProperty, so they do
		// not refresh if those study values change later; only the type and sync columns use live
		// bindings.
		authorColumn.setCellValueFactory(cellData -> new SimpleStringProperty(StudyListFx.studyOf(cellData).getAuthor().getDisplayName()));
		authorColumn.setMinWidth(100);

		farmColumn.setCellValueFactory(cellData -> new SimpleStringProperty(StudyListFx.studyOf(cellData).getFarmFx().getName()));
		farmColumn.setMinWidth(100);

		typeColumn.setCellValueFactory(cellData -> {
			final StudyFx studyFx = StudyListFx.studyOf(cellData);
			// Bound to studyTypeProperty so the cell redraws when a migration sets a new type;
			// identifier X at version 3 renders as "X (v.3)".
			return Bindings.createStringBinding(() -> studyFx.getStudyType().getIdentifier() + " (v." + studyFx.getStudyType().getVersion() + ")", studyFx.studyTypeProperty());
		});
		typeColumn.setMinWidth(100);

		statusColumn.setCellValueFactory(cellData -> new SimpleStringProperty(StudyListFx.studyOf(cellData).getStatus().getLabel()));
		statusColumn.setMinWidth(100);

		dateColumn.setCellValueFactory(cellData -> new SimpleStringProperty(DateUtils.getDateInFrench(StudyListFx.studyOf(cellData).getCreationDate())));
		dateColumn.setMinWidth(100);

		// Joins the server version and the technical version; server version 2 with technical
		// version 5 shows "v.2.5".
		versionColumn.setCellValueFactory(cellData -> new SimpleStringProperty("v." + StudyListFx.studyOf(cellData).getVersionOnServer() + "."
				+ StudyListFx.studyOf(cellData).getTechnicalVersion()));
		versionColumn.setMinWidth(90);
		versionColumn.setMaxWidth(90);

		syncColumn.setCellValueFactory(cellData -> {
			final StudyFx studyFx = StudyListFx.studyOf(cellData);
			// The sync icon Label is recomputed through studyService whenever the study's sync
			// status changes.
			return Bindings.createObjectBinding(() -> studyService.getSyncIcon(studyFx.getSyncStatus()), studyFx.syncStatusProperty());
		});
		syncColumn.setMinWidth(40);
		syncColumn.setMaxWidth(40);

		// The callback receives each item's value: the root (value null) gets the filtered list as
		// children and every study item gets an empty list, so the tree is one level deep and
		// follows the filter.
		studyTableView.setRoot(new RecursiveTreeItem<StudyListFx.StudyTreeObject>(param ->
				(param == null) ? studyListFx.getFilteredStudies() : FXCollections.emptyObservableList()));

		studyTableView.setShowRoot(false);

		// A null selection, such as when the selected row is filtered out, is ignored, so the
		// model keeps the last selected study and the farm panel keeps showing its farm.
		studyTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				studyListFx.setSelectedStudy(newValue.getValue().getValue());
				farmInfoController.set(studyListFx.getSelectedStudy().getFarmFx());
			}
		});

		studyTypeComboBox.getItems().setAll(studyListFx.getStudyTypes());
		// Displays study types by identifier; fromString scans the model's study types and returns
		// the first whose identifier equals the text, or null when none does.
		studyTypeComboBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(final StudyTypeFx object) {
				if (object != null) {
					return object.getIdentifier();
				} else {
					return null;
				}
			}

			@Override
			public StudyTypeFx fromString(final String studyIdentifier) {
				for (final StudyTypeFx studyTypeFx : studyListFx.getStudyTypes()) {
					if (studyTypeFx.getIdentifier().equals(studyIdentifier)) {
						return studyTypeFx;
					}
				}
				return null;
			}
		});
		// The model, not the combo box, is what confirm later reads the chosen study type from.
		studyTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			studyListFx.setSelectedStudyType(newValue);
		});
		// Displays a catalog as "Version " plus its number, so version 4 shows as "Version 4";
		// fromString rebuilds that text for each catalog and returns the first exact match, or
		// null.
		catalogComboBox.setConverter(new StringConverter<>() {
			private static final String VERSION_PREFIX = "Version ";

			@Override
			public String toString(final CatalogVersionFx object) {
				if (object != null) {
					return VERSION_PREFIX + object.getVersion();
				} else {
					return null;
				}
			}

			@Override
			public CatalogVersionFx fromString(final String string) {
				for (final CatalogVersionFx catalogVersionFx : studyListFx.getCatalogVersions()) {
					if ((VERSION_PREFIX + catalogVersionFx.getVersion()).equals(string)) {
						return catalogVersionFx;
					}
				}
				return null;
			}
		});
		catalogComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			studyListFx.setSelectedCatalogVersion(newValue);
		});
		// Migrating needs both a study type and a catalog version; the dialog may open with either
		// one unselected.
		confirmMigrationButton.disableProperty().bind(studyTypeComboBox.getSelectionModel().selectedItemProperty().isNull()
				.or(catalogComboBox.getSelectionModel().selectedItemProperty().isNull()));

		studyTableView.setRowFactory(tableView -> {
			final TreeTableRow<StudyListFx.StudyTreeObject> row = new TreeTableRow<>();
			row.setOnMouseClicked(this::handleClick);
			// The context menu is rebuilt on each menu request, before the row shows it, so it
			// reflects the row's current study, the current user, the study's status and the combo
			// box contents. Empty rows get no menu.
			row.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event ->
					row.setContextMenu(row.isEmpty() ? null : getContextualMenu(row.getTreeItem().getValue().getValue())));
			return row;
		});

		initFilter();
	}

	/**
	 * Builds a menu only for an admin or the study's author, and returns null otherwise so the row
	 * shows no menu. Sharing and copying are offered in both cases. Delete and migrate are added
	 * only for PENDING studies. Delete and copy act on the table's current selection, not on the
	 * studyFx passed in.
	 */
	private ContextMenu getContextualMenu(final StudyFx studyFx) {
		final UserFx userFx = applicationState.getCurrentUser();
		if (userFx.isAdmin() || userFx.getLogin().equals(studyFx.getAuthor().getLogin())) {
			final ContextMenu contextMenu = new ContextMenu();
			final MenuItem sharingMenuItem = new MenuItem("Paramètres de partage");
			// Sharing stays greyed out while the application state marks synchronisation as
			// disabled.
			sharingMenuItem.disableProperty().bind(applicationState.getSyncDisabled());
			sharingMenuItem.setOnAction(actionEvent -> {
				final GenericDialogComponent confirmDialogComponent = new GenericDialogComponent();
				confirmDialogComponent.setConfirmLabel("Terminé");
				confirmDialogComponent.setCancelButtonVisible(false);
				// The sharing view is created as a child of this controller and given the type
				// identifier, farm name, author name, the author's managers' display names and the
				// study UUID before it is shown.
				final FxControllerAndView<SharingController, Pane> sharingPrefControllerAndView = createChild(SharingController.class);
				sharingPrefControllerAndView.getController().forStudy(studyFx.getStudyType().getIdentifier(), studyFx.getFarmFx().getName(), studyFx.getAuthor().getDisplayName(),
						studyFx.getAuthor().getManagers().stream().map(UserRefFx::getDisplayName).collect(Collectors.toUnmodifiableList()), studyFx.getUuid());
				confirmDialogComponent.setDialogBody(sharingPrefControllerAndView);
				showDialog(confirmDialogComponent);
			});
			contextMenu.getItems().add(sharingMenuItem);
			if (StudyStatus.PENDING.equals(studyFx.getStatus())) {
				final MenuItem deleteStudyMenuItem = new MenuItem("Supprimer");
				deleteStudyMenuItem.setOnAction(actionEvent -> {
					final GenericDialogComponent confirmDialogComponent = new GenericDialogComponent();
					confirmDialogComponent.setErrorMessageText("Une erreur est survenue lors de la suppression de l'étude, veuillez ré-essayer. Si le problème persiste, veuillez prendre contact avec le responsable de l'application.");
					confirmDialogComponent.confirmHandler(this::deleteStudy);
					showDialog(confirmDialogComponent);
				});
				contextMenu.getItems().add(deleteStudyMenuItem);
				// Migration is offered if either combo box has items; the catalog box is empty
				// until the first prepareAndOpenMigrationDialog call, so at first this depends
				// only on the loaded study types.
				if (!studyTypeComboBox.getItems().isEmpty() || !catalogComboBox.getItems().isEmpty()) {
					final MenuItem migrateStudyMenuItem = new MenuItem("Migrer");
					migrateStudyMenuItem.setOnAction(actionEvent -> prepareAndOpenMigrationDialog());
					contextMenu.getItems().add(migrateStudyMenuItem);
				}
			}
			final MenuItem copyMenuItem = new MenuItem("Copier les réponses dans une nouvelle étude");
			copyMenuItem.setOnAction(actionEvent -> {
				final GenericDialogComponent confirmDialogComponent = new GenericDialogComponent();
				confirmDialogComponent.setErrorMessageText("Une erreur est survenue lors de la copie de l'étude, veuillez ré-essayer. Si le problème persiste, veuillez prendre contact avec le responsable de l'application.");
				confirmDialogComponent.confirmHandler(this::copyStudy);
				showDialog(confirmDialogComponent);
			});
			contextMenu.getItems().add(copyMenuItem);
			return contextMenu;
		} else {
			return null;
		}
	}

	/**
	 * Reads the selected study from the model, not the clicked row. Catalogs below the study's
	 * minimal catalog version are dropped: with minimum 3 and versions 1–5, only 3, 4 and 5
	 * remain. The study type whose identifier matches ignoring case, and the catalog equal to the
	 * current type version, are preselected. When the current version is filtered out (say 2 with
	 * minimum 3), no catalog is selected and the confirm button stays disabled.
	 */
	private void prepareAndOpenMigrationDialog() {
		catalogComboBox.getItems().setAll(studyListFx.getCatalogVersions().stream().filter(catalogVersionFx -> catalogVersionFx.getVersion() >= studyListFx.getSelectedStudy().getMinimalCatalogVersion()).collect(Collectors.toList()));
		studyTypeComboBox.getSelectionModel().select(studyTypeComboBox.getItems().stream().filter(item -> studyListFx.getSelectedStudy().getStudyType().getIdentifier().equalsIgnoreCase(item.getIdentifier())).findFirst().orElse(null));
		catalogComboBox.getSelectionModel().select(catalogComboBox.getItems().stream().filter(catalogVersionFx -> catalogVersionFx.getVersion() == studyListFx.getSelectedStudy().getStudyType().getVersion()).findFirst().orElse(null));
		showDialog(migrationDialog);
	}

	/**
	 * The predicate reads the field text each time it runs and lowercases it, so matching is
	 * case-insensitive, and a blank filter accepts every study. Otherwise a study passes if any of
	 * these contains the text: type identifier, author name, farm name, status label or name, sync
	 * status name or label, or French creation date. The farm, status and sync checks guard
	 * against null values first. For example, "ab" matches a type identifier "XABY".
	 */
	private void initFilter() {
		final Predicate<StudyListFx.StudyTreeObject> predicate = studyTreeObject -> {
			final String filter = filterInputField.textProperty().get().toLowerCase();
			return filter.isBlank()
					|| (StringUtils.isNotBlank(studyTreeObject.getValue().getStudyType().getIdentifier())
							&& studyTreeObject.getValue().getStudyType().getIdentifier().toLowerCase().contains(filter))
					|| (StringUtils.isNotBlank(studyTreeObject.getValue().getAuthor().getDisplayName())
							&& studyTreeObject.getValue().getAuthor().getDisplayName().toLowerCase().contains(filter))
					|| (studyTreeObject.getValue().getFarmFx() != null && StringUtils.isNotBlank(studyTreeObject.getValue().getFarmFx().getName())
							&& studyTreeObject.getValue().getFarmFx().getName().toLowerCase().contains(filter))
					|| (studyTreeObject.getValue().getStatus() != null && StringUtils.isNotBlank(studyTreeObject.getValue().getStatus().getLabel())
							&& studyTreeObject.getValue().getStatus().getLabel().toLowerCase().contains(filter))
					|| (studyTreeObject.getValue().getStatus() != null && StringUtils.isNotBlank(studyTreeObject.getValue().getStudyType().getIdentifier())
							&& studyTreeObject.getValue().getStatus().toString().toLowerCase().contains(filter))
					|| (studyTreeObject.getValue().getSyncStatus() != null
							&& studyTreeObject.getValue().getSyncStatus().toString().toLowerCase().contains(filter))
					|| (studyTreeObject.getValue().getSyncStatus() != null && StringUtils.isNotBlank(studyTreeObject.getValue().getSyncStatus().getLabel())
							&& studyTreeObject.getValue().getSyncStatus().getLabel().toLowerCase().contains(filter))
					|| (StringUtils.isNotBlank(DateUtils.getDateInFrench(studyTreeObject.getValue().getCreationDate())) && DateUtils
							.getDateInFrench(studyTreeObject.getValue().getCreationDate()).toLowerCase().contains(filter));
		};
		// The binding depends on the text property, so each edit invalidates the predicate
		// property and the filtered list re-evaluates the same predicate instance against the new
		// text.
		studyListFx.getFilteredStudies().predicateProperty().bind(Bindings.createObjectBinding(() -> predicate, filterInputField.textProperty()));
	}

	/**
	 * Clearing the text makes the filter blank, which brings every loaded study back into the
	 * table.
	 */
	public void clearSearch() {
		filterInputField.clear();
	}

	/**
	 * A secondary click only triggers the reachability check. A double click or more on a
	 * non-empty row opens the study, first offering migration when the study is editable and the
	 * newest catalog is above its type version. For example, catalogs 3 and 5 with a study at v3
	 * prompt with "v.5 … v.3"; a study already at v5 opens directly.
	 */
	private void handleClick(final MouseEvent event) {
		if (event.getButton() == MouseButton.SECONDARY) {
			internetConnectionService.isVisionServerReachable();
		} else {
			@SuppressWarnings("unchecked")
			final TreeTableRow<StudyListFx.StudyTreeObject> clickedRow = (TreeTableRow<StudyListFx.StudyTreeObject>) event
					.getSource();

			if (event.getClickCount() >= 2 && !clickedRow.isEmpty()) {
				final StudyFx studyFx = studyListFx.studyOf(clickedRow);
				// The newest catalog is the highest version number; with no catalogs this is null
				// and the study opens without a prompt.
				final CatalogVersionFx catalogVersionFx = studyListFx.getCatalogVersions().stream()
						.max(Comparator.comparingLong(CatalogVersionFx::getVersion)).orElse(null);
				if (BooleanUtils.isTrue(studyFx.getEditable().getValue()) && catalogVersionFx != null
						&& catalogVersionFx.getVersion() > studyFx.getStudyType().getVersion()) {
					final GenericDialogComponent confirmDialogComponent = new GenericDialogComponent();
					confirmDialogComponent
							.setHeadingText("Une version plus récente du catalogue existe pour ce type d'étude");
					// The current version in the message is read from the table selection, which
					// the first click of the double click has already set to this row.
					confirmDialogComponent.setMessageBody(String.format(
							"Souhaitez-vous migrer votre étude actuelle vers la dernière version du catalogue (v.%d) ou continuer à éditer votre étude (v.%d) ?",
							catalogVersionFx.getVersion(),
							studyTableView.getSelectionModel().getSelectedItem().getValue().getValue()
									.getStudyType().getVersion()));
					confirmDialogComponent.setConfirmLabel("Migrer");
					// On confirming, the same type identifier is loaded at the newest catalog
					// version, set on the selected study and stored through the model before the
					// editor opens.
					confirmDialogComponent.confirmHandler(() -> {
						LOGGER.debug("Migration has been confirmed for study {}",
								studyTableView.getSelectionModel().getSelectedItem().getValue().getValue()
										.getStudyType());
						final StudyTypeFx studyTypeFx = studyTypeService.getStudyTypeByIdAndVersion(
								studyTableView.getSelectionModel().getSelectedItem().getValue().getValue()
										.getStudyType().getIdentifier(),
								catalogVersionFx.getVersion());
						studyListFx.getSelectedStudy().setStudyType(studyTypeFx);
						studyListFx.updateStudyType(studyTypeFx);
						navigator.loadStudyEditor(studyFx.getUuid());
						return true;
					});
					confirmDialogComponent.setCancelLabel("Continuer sans migrer");
					// Declining migration still opens the editor with the study unchanged.
					confirmDialogComponent.cancelHandler(() -> {
						navigator.loadStudyEditor(studyFx.getUuid());
						return true;
					});
					showDialog(confirmDialogComponent);
				} else {
					navigator.loadStudyEditor(studyFx.getUuid());
				}
			}
		}
	}

	/**
	 * Called from the migration dialog. It uses the type picked in the combo box, which may differ
	 * from the study's current type, at the picked catalog version.
	 */
	public void confirm(final ActionEvent actionEvent) {
		LOGGER.debug("Migration has been confirmed for study {}", studyTableView.getSelectionModel().getSelectedItem().getValue().getValue().getStudyType());
		// The confirm button stays disabled until both a study type and a catalog version are
		// selected in the migration dialog.
		final StudyTypeFx studyTypeFx = studyTypeService.getStudyTypeByIdAndVersion(studyListFx.getSelectedStudyType().getIdentifier(), studyListFx.getSelectedCatalogVersion().getVersion());
		studyListFx.getSelectedStudy().setStudyType(studyTypeFx);
		studyListFx.updateStudyType(studyTypeFx);
		migrationDialog.close();
	}

	/**
	 * Only closes the dialog; the combo selections stay stored in the model and are reused the
	 * next time the dialog opens.
	 */
	public void cancel(final ActionEvent actionEvent) {
		migrationDialog.close();
	}

	/**
	 * Any exception, including one caused by an absent selection, is logged and reported as false
	 * to the dialog.
	 */
	private boolean deleteStudy() {
		try {
			// the table shows the filtered list, so remove the selected object rather than its visible index
			studyListFx.getStudies().remove(studyTableView.getSelectionModel().getSelectedItem().getValue());
			return true;
		} catch (final Exception e) {
			LOGGER.error("Cannot delete study", e);
			return false;
		}
	}

	/**
	 * The server copies the selected study by id. A non-null copy is wrapped with its author's
	 * user record and the current login, then added to the source list, so it appears if it passes
	 * the filter. A null copy adds nothing, and the method still returns true.
	 */
	private boolean copyStudy() {
		try {
			final Study copiedStudy = studyService.copyStudy(studyTableView.getSelectionModel().getSelectedItem().getValue().getValue().getId());
			if (copiedStudy != null) {
				studyListFx.getStudies().add(new StudyListFx.StudyTreeObject(new StudyFx(copiedStudy, userService.getUser(copiedStudy.getAuthor().getLogin()), applicationState.getCurrentUser().getLogin())));
			}
			return true;
		} catch (final Exception e) {
			LOGGER.error("Cannot copy study", e);
			return false;
		}
	}
}
