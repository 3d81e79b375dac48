/*
 * Builds the catalog designer screen: a dropdown of catalog versions, a tree of the selected
 * catalog's design elements, and a side pane that shows an editor for the selected element. When
 * the dropdown selection changes, the tree is rebuilt from a freshly loaded catalog model, and the
 * tree selection decides which editor controller is created. Add, remove, drag-and-drop moves,
 * publish, draft cancellation and new-version creation all act on that model. The shared
 * loadingProperty keeps the tree and action buttons disabled from construction until the first
 * tree is built, and again during each publish or create call. Every async action shows a spinner
 * first and calls removeLoadingIndicator when it finishes.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.application.AsyncHandlerFunction;
import be.dormevia.vision360.ui.fx.application.AsyncHandlerSupplier;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.enumeration.DesignerSectionSelection;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.designer.DesignElementFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerCatalogFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerReferenceDataSetFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerThemeFx;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.service.DesignerService;
import be.dormevia.vision360.ui.fx.service.email.LogsEmailService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.fx.utils.ComboBoxLabel;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTreeCell;
import com.jfoenix.controls.JFXTreeView;
import com.jfoenix.controls.RecursiveTreeItem;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import javax.print.attribute.standard.Severity;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new controller for each request, so each designer view has
 * its own current catalog, loading flag and drag state.
 */
@Component
@Scope(value = "prototype")
@FxmlView("study-designer.fxml")
public class StudyDesignerFxController extends BaseFxController<Pane> {

	private static final Logger LOGGER = LoggerFactory.getLogger(StudyDesignerFxController.class);

	/**
	 * Picks the editor for a selected tree element by its exact runtime class. A class not listed
	 * here finds no editor, and the catalog root is never looked up.
	 */
	private static final Map<Class<? extends DesignElementFx>, Class<? extends DesignerItemEditorFxController>> EDITORS_CONTROLLER_CLASSES = Map.of(
			DesignerReferenceDataSetFx.class, ReferenceDataSetEditorFxController.class,
			DesignerStudyTypeFx.class, StudyTypeEditorFxController.class,
			DesignerThemeFx.class, ThemeEditorFxController.class,
			DesignerQuestionGroupFx.class, QuestionGroupEditorFxController.class,
			DesignerQuestionFx.class, QuestionEditorFxController.class);


	@FXML
	private SplitPane splitPane;

	@FXML
	JFXTreeView<DesignElementFx> treeView;

	/**
	 * Right-hand pane whose single child is either the current element's editor or the loading
	 * spinner.
	 */
	@FXML
	AnchorPane studyDesignerElement;

	@FXML
	private JFXDialog actionFailedDialog;

    @FXML
    private JFXDialog sentLogsDialog;

	/**
	 * Both addElement and removeElement set this one label before they open actionFailedDialog.
	 */
	@FXML
	private Label actionFailedMessage;

	@FXML
	private JFXButton addElementButton;

	@FXML
	private JFXButton removeElementButton;

	@FXML
	private JFXButton publishCatalogButton;

	@FXML
	private JFXButton cancelDraftCatalogButton;

	@FXML
	private JFXButton createNewCatalogButton;

	@FXML
	private JFXButton sendLogsFailedButton;

    @FXML
    private HBox actionBox;

	@FXML
	private Label currentStatus;

	@FXML
	private GenericDialogComponent cancelDraftDialog;

	@FXML
	private GenericDialogComponent publishDialog;

	@FXML
	private JFXDialog createNewCatalogDialog;

	/**
	 * Filled on each opening of the create dialog, with final versions only; its selection becomes
	 * the parent of the new version.
	 */
	@FXML
	private JFXComboBox<ComboBoxLabel<CatalogVersionRefDto>> createNewCatalogDropdown;

	/**
	 * Its selection decides which catalog initTreeView loads; selecting a new entry, including
	 * programmatically, rebuilds the tree through the onAction handler.
	 */
	@FXML
	private JFXComboBox<ComboBoxLabel<CatalogVersionRefDto>> catalogVersionDropdown;

	private final DesignerService designerService;
	private final CatalogService catalogService;
	/**
	 * True while no catalog is shown or an async action runs; it feeds the disable bindings of the
	 * tree and all action buttons.
	 */
	private final BooleanProperty loadingProperty;
	/**
	 * Cell on which the current drag started; a controller field, so every cell of the tree sees
	 * the same value until dragDone clears it.
	 */
	private DesignerTreeCell draggedItem;
	/**
	 * Replaced by each initTreeView call, so every binding and callback below acts on the catalog
	 * currently chosen in the dropdown.
	 */
	private DesignerCatalogFx currentDesignerCatalogVersion;
	private final ApplicationState state;
	private final LogsEmailService logsEmailService;

	/**
	 * One handler reused for every publication; the supplier reads the field when it runs, so it
	 * publishes the catalog loaded at that moment, and it returns null before any catalog has been
	 * loaded.
	 */
	private final AsyncHandlerSupplier<HttpTaskExecutionResult<Boolean>> asyncCatalogPublication = new AsyncHandlerSupplier<>(
			() -> {
				if (currentDesignerCatalogVersion != null) {
					return currentDesignerCatalogVersion.publish();
				}
				return null;
			});

	/**
	 * A new editor is created on every selection change and fills the pane with 10 px side
	 * margins; a null selection or the catalog root empties the pane instead.
	 */
	private final ChangeListener<TreeItem<DesignElementFx>> designItemClickListener = (observable, oldValue, selectedItem) -> {
		if (selectedItem != null && !(selectedItem.getValue() instanceof DesignerCatalogFx)) {
			Class<? extends DesignerItemEditorFxController> editorControllerClass = EDITORS_CONTROLLER_CLASSES.get(selectedItem.getValue().getClass());
			LOGGER.debug("Edit {} using {}", selectedItem.getValue().getClass(), editorControllerClass);
			FxControllerAndView<DesignerItemEditorFxController, Node> itemDesigner = createChild(editorControllerClass);
			Node node = itemDesigner.getView().get();
			AnchorPane.setRightAnchor(node, 10.0);
			AnchorPane.setLeftAnchor(node, 10.0);
			AnchorPane.setBottomAnchor(node, 0.0);
			AnchorPane.setTopAnchor(node, 0.0);
			itemDesigner.getController().setDesignItem(selectedItem);
			studyDesignerElement.getChildren().setAll(node);
		} else {
			studyDesignerElement.getChildren().clear();
		}
	};


	public StudyDesignerFxController(final DesignerService designerService, final CatalogService catalogService,
									 final ApplicationState state, final LogsEmailService logsEmailService) {
		this.designerService = designerService;
		this.catalogService = catalogService;
		this.state = state;
		this.logsEmailService = logsEmailService;
		// Starting at true keeps the tree and buttons disabled until initTreeView has loaded a
		// catalog.
		this.loadingProperty = new SimpleBooleanProperty(true);
	}

	@Override
	public void initialize() {
		treeView.disableProperty().bind(loadingProperty);
		cancelDraftCatalogButton.disableProperty().bind(loadingProperty);
		catalogVersionDropdown.getItems().clear();
		// The draft-first then last-first order puts a draft at index 0, which cancelDraftCatalog
		// relies on when it removes entry 0.
		designerService.getCatalogVersions().stream()
				.sorted(CatalogVersionRefDto.DRAFT_FIRST.thenComparing(CatalogVersionRefDto.LAST_FIRST))
				.forEach(version -> {
					// Any draft in the list disables creation, so a new version can only be
					// started once no draft exists.
					if (CatalogStatus.DRAFT.equals(version.getStatus())) {
						createNewCatalogButton.setDisable(true);
					}
					catalogVersionDropdown.getItems().add(new ComboBoxLabel<>("Catalogue v." + version.getVersion(), version));
		});
		// Rows are coloured by status: orange for a draft, light green for any other status.
		catalogVersionDropdown.setCellFactory(param -> new ListCell<>() {

			@Override
			protected void updateItem(ComboBoxLabel<CatalogVersionRefDto> item, boolean empty) {
				super.updateItem(item, empty);

				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					setText(item.getText());
					if (CatalogStatus.DRAFT.equals(item.getValue().getStatus())) {
						setBackground(new Background(new BackgroundFill(Vision360FxColor.ORANGE.getColor(), CornerRadii.EMPTY, Insets.EMPTY)));
					} else {
						setBackground(new Background(new BackgroundFill(Vision360FxColor.LIGHT_GREEN.getColor(), CornerRadii.EMPTY, Insets.EMPTY)));
					}
				}
			}
		});
		// With an empty list nothing gets selected, so initTreeView logs an error and
		// loadingProperty stays true.
		catalogVersionDropdown.getSelectionModel().select(0);
		catalogVersionDropdown.setOnAction(dropdownEvent -> {
			// Clearing the root first removes the old catalog's tree at once; the reload itself is
			// deferred to the FX queue.
			treeView.setRoot(null);
			Platform.runLater(this::initTreeView);
		});
		// Deferred so the tree is built after initialize has returned.
		Platform.runLater(this::initTreeView);
		splitPane.setDividerPositions();
	}

	private void initTreeView() {
		final var catalogFxBox = catalogVersionDropdown.getSelectionModel().getSelectedItem();
		if (catalogFxBox == null) {
			LOGGER.error("No catalogue version available");
			return;
		}
		// Loads a new model instance for the selected version; all bindings below are redone
		// against it, which replaces the bindings made for the previous catalog.
		currentDesignerCatalogVersion = designerService.getCatalogFx(catalogFxBox.getValue().getUuid());
		currentStatus.textProperty().bind(Bindings.createStringBinding(
				() -> currentDesignerCatalogVersion.getStatus().getValue().getLabel(),
				currentDesignerCatalogVersion.getStatus()));
		// Add and remove are disabled when the catalog is not editable or a load is running; for
		// example, a final catalog keeps both disabled.
		addElementButton.disableProperty().bind(currentDesignerCatalogVersion.getEditable().not().or(loadingProperty));
		removeElementButton.disableProperty().bind(currentDesignerCatalogVersion.getEditable().not().or(loadingProperty));
		// Visible and managed are bound together so that a hidden publish button also takes no
		// layout space.
		publishCatalogButton.visibleProperty().bind(currentDesignerCatalogVersion.getEditable());
		publishCatalogButton.managedProperty().bind(currentDesignerCatalogVersion.getEditable());
		publishCatalogButton.disableProperty().bind(currentDesignerCatalogVersion.getInError().or(loadingProperty));
		cancelDraftCatalogButton.visibleProperty().bind(currentDesignerCatalogVersion.getEditable());
		cancelDraftCatalogButton.managedProperty().bind(currentDesignerCatalogVersion.getEditable());
		actionBox.setVisible(true);
		actionBox.setManaged(true);
		LOGGER.debug("Let's init tree for catalog in version {}", currentDesignerCatalogVersion.getVersion().get());
		// RecursiveTreeItem builds child tree items from each element's getChildren, so changes to
		// the model's children show up in the tree.
		final TreeItem<DesignElementFx> catalogItem = new RecursiveTreeItem<>(currentDesignerCatalogVersion, element -> element.getChildren());
		treeView.setRoot(catalogItem);
		treeView.setCellFactory(view -> new DesignerTreeCell());
		// The catalog itself is hidden, so its children appear as top-level rows; the root and
		// those children are expanded, which opens two levels.
		treeView.setShowRoot(false);
		catalogItem.setExpanded(true);
		catalogItem.getChildren().forEach(c -> {
			c.setExpanded(true);
		});
		treeView.getSelectionModel().selectedItemProperty().addListener(designItemClickListener);
		loadingProperty.setValue(false);
	}

	private void displayLoadingIndicator(final String message) {
		// Detached while loading so that a selection change cannot replace the spinner with an
		// editor; removeLoadingIndicator attaches it again.
		treeView.getSelectionModel().selectedItemProperty().removeListener(designItemClickListener);
		loadingProperty.setValue(true);
		final var progressIndicator = new ProgressIndicator();
		final var loadingMessage = new Label(message);
		loadingMessage.setFont(new Font(14d));
		final var vBox = new VBox(progressIndicator, loadingMessage);
		vBox.setSpacing(15d);
		vBox.setAlignment(Pos.CENTER);
		AnchorPane.setRightAnchor(vBox, 10.0);
		AnchorPane.setLeftAnchor(vBox, 10.0);
		AnchorPane.setBottomAnchor(vBox, 0.0);
		AnchorPane.setTopAnchor(vBox, 0.0);
		studyDesignerElement.getChildren().setAll(vBox);
	}

	/**
	 * Leaves the side pane empty even if an element is still selected; an editor only appears on
	 * the next selection change.
	 */
	private void removeLoadingIndicator() {
		studyDesignerElement.getChildren().clear();
		treeView.getSelectionModel().selectedItemProperty().addListener(designItemClickListener);
		loadingProperty.setValue(false);
	}

	/**
	 * Does nothing when no row is selected. The selected row is expanded first so the child
	 * created by the model is visible.
	 */
	public void addElement(ActionEvent actionEvent) {
		TreeItem<DesignElementFx> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			DesignElementFx selected = selectedItem.getValue();
			selectedItem.setExpanded(true);
			LOGGER.info("Create a child of {}", selected);
			try {
				selected.createChild();
			} catch (NotImplementedException nie) {
				LOGGER.error("It is impossible to add an element on this", nie);
				actionFailedMessage.setText("Il n'est pas prévu de créer un élément sous celui-ci.");
				showDialog(actionFailedDialog);
			} catch (Exception e) {
				LOGGER.error("Cannot addElement", e);
				actionFailedMessage.setText("Il a été impossible de créer un élement sous celui-ci.");
				showDialog(actionFailedDialog);
			}
		}
	}

	/**
	 * Only elements whose children list is null or empty are deleted; an element with children
	 * only opens the failure dialog with an explanation.
	 */
	public void removeElement(ActionEvent actionEvent) {
		TreeItem<DesignElementFx> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			DesignElementFx selected = selectedItem.getValue();
			if (selected.getChildren() == null || selected.getChildren().size() == 0) {
				LOGGER.info("Delete {}", selected);
				try {
					selected.delete();
				} catch (NotImplementedException nie) {
					LOGGER.error("Cannot delete this element", nie);
					actionFailedMessage.setText("Il n'est pas prévu de supprimer cet élément.");
					showDialog(actionFailedDialog);
				} catch (Exception e) {
					LOGGER.error("Cannot removeElement", e);
					actionFailedMessage.setText("Il a été impossible de supprimer cet élément.");
					showDialog(actionFailedDialog);
				}
			} else {
				actionFailedMessage.setText("Il n'est pas possible de supprimer cet élément car il contient encore " +
						"un ou plusieurs sous-élément(s).");
				showDialog(actionFailedDialog);
			}
		}
	}

	@FXML
	public void closeActionFailedDialog() {
		actionFailedDialog.close();
	}

    public void sendLogs() {
        // A bound property cannot be set directly in JavaFX, so the binding is dropped before the
        // button is disabled.
        sendLogsFailedButton.disableProperty().unbind();
        sendLogsFailedButton.setDisable(true);
        final var asyncSendLogs = new AsyncHandlerFunction<>(this::sendLogsTask, null);
        // The dialog stays open until the task either succeeds or fails, and both callbacks close
        // it.
        showDialog(sentLogsDialog);
        asyncSendLogs.setOnSucceeded(event -> {
            state.updateStatusMessage("Envoi des logs terminé avec succès", Severity.REPORT);
            sentLogsDialog.close();
        });
        asyncSendLogs.setOnFailed(event -> {
            state.updateStatusMessage("Erreur lors de l'envoi des logs", Severity.ERROR);
            sentLogsDialog.close();
        });
        asyncSendLogs.start();
    }

    /**
     * Adapts the email service call to the Void-to-Void shape AsyncHandlerFunction expects.
     */
    private Void sendLogsTask(final Void input) {
        logsEmailService.sendEmail();
        return null;
    }

	@FXML
	private void publishCatalog() {
		// Only registers the work; nothing runs until the user confirms the dialog shown at the
		// end.
		publishDialog.confirmHandler(() -> {
			displayLoadingIndicator("Publication de la nouvelle version du catalogue en cours...");
			// The callbacks are set again on every confirmation, since the same handler instance
			// is reused.
			asyncCatalogPublication.setOnSucceeded(event -> {
				final HttpTaskExecutionResult<Boolean> result = asyncCatalogPublication.getValue();
				// Success needs a non-null result, no error flag and response data. A null result,
				// for example from a supplier with no catalog loaded, falls through to the generic
				// error dialog.
				if (result != null && !result.isError() && result.getResponseData().isPresent()) {
					LOGGER.info("A new version of the catalog has been successfully published");
					// The status binding set in initTreeView shows the new FINAL label, and
					// creation becomes possible again now that the draft is gone.
					currentDesignerCatalogVersion.updateStatus(CatalogStatus.FINAL);
					createNewCatalogButton.setDisable(false);
				} else if (result != null && !result.getErrorCode().isEmpty()) {
					showErrorDialog(result.getErrorCode().get());
				} else {
					showGenericErrorDialog();
				}
				removeLoadingIndicator();
			});
			asyncCatalogPublication.setOnFailed(event -> {
				LOGGER.error("An error occurred while publishing the catalog", event.getSource().getException());
				removeLoadingIndicator();
				showGenericErrorDialog();
			});
			asyncCatalogPublication.restart();
			return true;
		});
		showDialog(publishDialog);
	}

	@FXML
	private void cancelDraftCatalog() {
		// Runs synchronously on confirmation, without the loading indicator used by publishing.
		cancelDraftDialog.confirmHandler(() -> {
			if (currentDesignerCatalogVersion.deleteDraftCatalog()) {
				LOGGER.info("The current draft version of the catalog has been successfully deleted");
				// Entry 0 is the draft, placed first by the sort in initialize or by the insertion
				// in createNewCatalog; selecting the new entry 0 fires onAction and reloads the
				// tree.
				catalogVersionDropdown.getItems().remove(0);
				catalogVersionDropdown.getSelectionModel().select(0);
				createNewCatalogButton.setDisable(false);
			} else {
				showGenericErrorDialog();
			}
			return true;
		});
		showDialog(cancelDraftDialog);
	}

	@FXML
	private void showCreateNewCatalog() {
		// Rebuilt from the service on each opening; the latest final version is preselected, and
		// with no final version nothing is selected.
		createNewCatalogDropdown.getItems().clear();
		designerService.getCatalogVersions().stream()
				.filter(catalogVersionRefDto -> CatalogStatus.FINAL.equals(catalogVersionRefDto.getStatus()))
				.sorted(CatalogVersionRefDto.LAST_FIRST)
				.forEach(version -> createNewCatalogDropdown.getItems()
						.add(new ComboBoxLabel<>("Catalogue v." + version.getVersion(), version)));
		createNewCatalogDropdown.getSelectionModel().select(0);
		showDialog(createNewCatalogDialog);
	}

	@FXML
	private void createNewCatalog() {
		final var box = createNewCatalogDropdown.getSelectionModel().getSelectedItem();
		// Stays null when no parent is selected, and is then passed as-is to
		// createNextCatalogVersion.
		String parentCatalogUuid = null;
		if (box != null && box.getValue() != null) {
			parentCatalogUuid = box.getValue().getUuid();
		}
		closeNewCatalogDialog();
		final var asyncCatalogCreation = new AsyncHandlerFunction<>(catalogService::createNextCatalogVersion, parentCatalogUuid);
		asyncCatalogCreation.setOnSucceeded(event -> {
			// A result with the error flag set is reported as a connection problem, while a thrown
			// exception reaches onFailed and shows the generic dialog.
			HttpTaskExecutionResult<CatalogVersionDto> result = asyncCatalogCreation.getValue();
			if (result.isError()) {
				Platform.runLater(() -> {
					showConnectionErrorDialog();
					removeLoadingIndicator();
				});
			} else {
				final Optional<CatalogVersionDto> catalogVersionDtoOptional = result.getResponseData();
				Platform.runLater(() -> {
					if (catalogVersionDtoOptional.isPresent()) {
						catalogService.saveCatalogVersionInLocalDatabase(catalogVersionDtoOptional.get());
						// The new version goes in at index 0 so that cancelDraftCatalog finds it
						// there; selecting it fires onAction and loads it into the tree.
						catalogVersionDropdown.getItems().add(0, new ComboBoxLabel<>("Catalogue v." + catalogVersionDtoOptional.get().getVersion(), catalogVersionDtoOptional.get()));
						catalogVersionDropdown.getSelectionModel().select(0);
						createNewCatalogButton.setDisable(true);
						LOGGER.info("A new version of the catalog has been successfully created");
					} else {
						showConnectionErrorDialog();
					}
					removeLoadingIndicator();
				});
			}
		});
		asyncCatalogCreation.setOnFailed(event -> {
			LOGGER.error("An error occurred while creating the new catalog version", event.getSource().getException());
			removeLoadingIndicator();
			showGenericErrorDialog();
		});
		// The spinner and disabled controls are in place before the task starts, so the callbacks
		// always find a loading state to remove.
		displayLoadingIndicator("Création de la nouvelle version du catalogue en cours...");
		asyncCatalogCreation.start();
	}

	@FXML
	public void closeNewCatalogDialog() {
		createNewCatalogDialog.close();
	}

	/**
	 * Cell that shows an element's name, error state and question-type icon, and handles
	 * drag-and-drop moves between elements.
	 */
	private class DesignerTreeCell extends JFXTreeCell<DesignElementFx> {

		/**
		 * Kept as fields so the same listener instances can be removed when the cell is reused for
		 * another element.
		 */
		private final ChangeListener<String> itemNameListener = (observableValue, oldVal, newVal) -> refreshLabel(newVal);
		private final ChangeListener<Boolean> errorStateListener = (observableValue, oldVal, newVal) -> refreshErrorColor(newVal);
		private final ChangeListener<QuestionType> questionTypeIconListener = (observableValue, oldVal, newVal) -> refreshIcon(newVal);

		DesignerTreeCell() {
			setOnDragDetected(event -> dragDetected(event));
			setOnDragOver(event -> dragOver(event));
			setOnDragDropped(event -> drop(event));
			setOnDragDone(event -> dragDone(event));
		}

		private void dragDetected(MouseEvent event) {
			// An empty row below the last item holds no element to drag.
			if (getItem() == null) {
				return;
			}
			LOGGER.debug("Drag detected {} on {}", event, getItem().getTreeItemName().get());
			if (!currentDesignerCatalogVersion.getEditable().get()) {
				return;
			}
			// study types cannot be dragged
			if (getItem() instanceof DesignerStudyTypeFx) {
				return;
			}
			// Study types and non-editable catalogs never start a drag gesture, nor become the
			// dragged item.
			draggedItem = this;
			// Only MOVE is offered; the dragboard carries the element name as plain text and a
			// snapshot of the cell as the drag image.
			Dragboard db = startDragAndDrop(TransferMode.MOVE);
			ClipboardContent content = new ClipboardContent();
			content.put(DataFormat.PLAIN_TEXT, draggedItem.getItem().getTreeItemName().get());
			db.setContent(content);
			db.setDragView(snapshot(null, null));
			event.consume();
		}

		private void dragOver(DragEvent event) {
			// An empty row below the last item holds no element to drop onto.
			if (getItem() == null) {
				return;
			}
			LOGGER.debug("Drag detected {} on {}", event, getItem().getTreeItemName().get());
			if (draggedItem == null) {
				LOGGER.debug("No dragged item. Skip");
				return;
			}
			if(draggedItem == this) {
				LOGGER.debug("Dragged on me. Skip");
				return;
			}
			// A drop is accepted on an element of the dragged element's own class, or of its
			// parent's class. The check compares classes, not the parent itself, so an element may
			// also move under another parent of the same kind.
			if (!draggedItem.getItem().getClass().equals(getItem().getClass())
					// Test if we drag and item on it's own parent
					&& !draggedItem.getItem().getParent().getClass().equals(getItem().getClass())) {
				LOGGER.debug("Dragged on an other level: {} <> {}", draggedItem.getClass().getSimpleName(), getItem().getClass().getSimpleName());
				return;
			}
			// test if we drag a theme outside of the thematic tab
			if (draggedItem.getItem() instanceof DesignerThemeFx && getItem() instanceof DesignerCatalogFx) {
				if (((DesignerCatalogFx) getItem()).getDesignerSectionSelection() != DesignerSectionSelection.THEMES) {
					LOGGER.debug("Dragged theme outside the THEME catalogue: {}", ((DesignerCatalogFx) getItem()).getDesignerSectionSelection());
					return;
				}
			}
			event.acceptTransferModes(TransferMode.MOVE);
			// Only one cell carries the hint at a time: the previous drop zone loses its style
			// before this cell takes it.
			if (!Objects.equals(dropZone, this)) {
				LOGGER.debug("Change drop zone");
				clearDropLocation();
				dropZone = this;
				dropZone.setStyle(DROP_HINT_STYLE);
			}
			event.consume();
		}

		private void drop(DragEvent event) {
			LOGGER.debug("Drop detected {} on {}", event, getItem().getTreeItemName().get());
			boolean success = false;
			if (draggedItem != null && dropZone != null) {
				LOGGER.debug("Move {} over {} with {}", draggedItem.getItem().getTreeItemName().get(), getItem().getTreeItemName().get(), event);
				// Same class places the dragged element after the target; otherwise, such as
				// dropping onto a parent-level element, it becomes the target's first child.
				if (draggedItem.getItem().getClass().equals(getItem().getClass())) {
					draggedItem.getItem().moveAfter(getItem());
				} else {
					draggedItem.getItem().moveAsFirstChild(getItem());
				}
				// The moved element is reselected, which opens its editor through the selection
				// listener.
				treeView.getSelectionModel().select(draggedItem.getTreeItem());
				success = true;
				event.setDropCompleted(success);
			} else {
				LOGGER.debug("Drop but no drag is being tracked");
			}
		}

		/**
		 * Runs on the cell where the drag started once the gesture ends, resetting the shared drag
		 * state so the next dragOver skips any unrelated drag.
		 */
		private void dragDone(DragEvent event) {
			clearDropLocation();
			draggedItem = null;
			dropZone = null;
		}

		/**
		 * Resets the style of whichever cell is the drop zone, which may be another cell than this
		 * one; the field itself is left as is.
		 */
		private void clearDropLocation() {
			LOGGER.debug("drop done on {}", (getItem() != null) ? getItem().getTreeItemName().get() : "<disapeared>");
			if (dropZone != null) {
				dropZone.setStyle("");
			}
		}

		@Override
		protected void updateItem(DesignElementFx item, boolean empty) {
			LOGGER.debug("refreshLabel {}", getText());
			// Must run before super.updateItem, while getItem still returns the previous element
			// whose properties hold this cell's listeners.
			removeListenerFromOldValue();
			super.updateItem(item, empty);
			if (empty || item == null || item.getTreeItemName() == null) {
				refreshLabel(null);
			} else {
				item.getTreeItemName().addListener(itemNameListener);
				refreshLabel(item.getTreeItemName().getValue());
			}
			// Only questions get an icon and a type listener; every other element, including an
			// empty row, has its graphic removed.
			if (!empty && item instanceof DesignerQuestionFx) {
				((DesignerQuestionFx) item).getQuestionType().addListener(questionTypeIconListener);
				refreshIcon(((DesignerQuestionFx) item).getQuestionType().get());
			} else {
				refreshIcon(null);
			}
			if (empty || item == null) {
				refreshErrorColor(false);
			} else {
				item.getInError().addListener(errorStateListener);
				refreshErrorColor(item.getInError().get());
			}
		}

		private void removeListenerFromOldValue() {
			if (getItem() != null) {
				if(getItem().getTreeItemName() != null) {
					getItem().getTreeItemName().removeListener(itemNameListener);
				}
				if(getItem() instanceof DesignerQuestionFx) {
					((DesignerQuestionFx)getItem()).getQuestionType().removeListener(questionTypeIconListener);
				}
				getItem().getInError().removeListener(errorStateListener);
			}
		}

		private void refreshLabel(String newValue) {
			LOGGER.debug("refreshLabel {} to {}", getText(), newValue);
			setText(newValue);
		}

		private void refreshErrorColor(boolean isInError) {
			// Toggles the in-error CSS pseudo-class, leaving the actual colours to the stylesheet.
			this.pseudoClassStateChanged(PseudoClass.getPseudoClass("in-error"), isInError);
		}

		private void refreshIcon(final QuestionType questionType) {
			// A null type or a blank icon name leaves the cell without a graphic.
			final var iconName = (questionType == null) ? null : questionType.getIconName();
			if (StringUtils.isNotBlank(iconName)) {
				final var resultIcon = new FontIcon();
				resultIcon.setIconLiteral(iconName);
				resultIcon.setIconColor(Vision360FxColor.DARK_GREEN.getColor());
				setGraphic(resultIcon);
			} else {
				setGraphic(null);
			}
		}
	}

	/**
	 * Cell currently showing the drop hint; shared by all cells and reset by dragDone.
	 */
	private DesignerTreeCell dropZone;
	/**
	 * Draws only a bottom border under the target row, which matches a move placed after that
	 * element.
	 */
	private static final String DROP_HINT_STYLE = "-fx-border-color: #eea82f; -fx-border-width: 0 0 2 0; -fx-padding: 3 3 1 3";
}
