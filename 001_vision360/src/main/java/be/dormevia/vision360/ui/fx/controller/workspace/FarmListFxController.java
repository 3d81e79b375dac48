/*
 * Lists the active farms from FarmService in a flat tree table, narrows them as the user types,
 * shows the selected farm in an embedded info panel, and offers a "Nouvelle étude" context menu
 * that opens a study choice child for that farm. Farms flow from the service into the farms list,
 * through the filteredFarms view, and into the children of a hidden root item, so filtering
 * updates the rows directly. The filter predicate is re-applied whenever the search text changes.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.controller.common.FarmInfoFxController;
import be.dormevia.vision360.ui.fx.controller.study.StudyChoiceFxController;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.service.FarmService;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeTableView;
import com.jfoenix.controls.RecursiveTreeItem;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("farms.fxml")
public class FarmListFxController extends BaseFxController<Pane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FarmListFxController.class);

    private final FarmService farmService;

    private final ObservableList<FarmTreeObject> farms = FXCollections.synchronizedObservableList(
                FXCollections.observableArrayList()
    );
    /**
     * Starts out accepting every farm; initFilter replaces this with a binding driven by the
     * search field.
     */
    private final FilteredList<FarmTreeObject>   filteredFarms = farms.filtered(f -> true);

    @FXML
    private JFXTreeTableView<FarmTreeObject> farmTableView;

    @FXML
    TreeTableColumn<FarmTreeObject, String> farmNameColumn;

    @FXML
    TreeTableColumn<FarmTreeObject, String> farmLegalAddressColumn;

    @FXML
    TreeTableColumn<FarmTreeObject, String> farmMailingAddressColumn;

    @FXML
    private JFXTextField filterInputField;

    @FXML
    private BorderPane farmInfo;

    @FXML
    private FarmInfoFxController farmInfoController;

    @Autowired
    public FarmListFxController(FarmService farmService) {this.farmService = farmService;}

    @Override
    @FXML
    public void initialize() {
        // Data is loaded before the table is wired, and the filter is bound last once the table
        // shows filteredFarms.
        BorderPane.setMargin(farmInfo, new Insets(10, 0, 0, 0));
        initFarmsData();
        initTable();
        initFilter();
    }

    private void initFarmsData() {
        // setAll replaces the contents in place, so filteredFarms keeps observing the same backing
        // list.
        farms.setAll(farmService.getActiveFarms()
                                .stream()
                                .map(FarmTreeObject::new)
                                .collect(Collectors.toCollection(FXCollections::observableArrayList)));
    }

    private void initTable() {
        farmNameColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(farmOf(cellDataFeatures).getName()));

        farmLegalAddressColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(farmOf(cellDataFeatures).getOfficialReadableAddress()));

        farmMailingAddressColumn.setCellValueFactory(cellDataFeatures -> new SimpleStringProperty(farmOf(
                    cellDataFeatures).getMailingReadableAddress())
        );

        // The root item has a null value and gets filteredFarms as its children, while each farm
        // row gets an empty list, giving one level of rows under a hidden root.
        farmTableView.setRoot(new RecursiveTreeItem<>(
                parent -> parent == null ? filteredFarms : FXCollections.emptyObservableList()
        ));
        farmTableView.setShowRoot(false);

        farmTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The new value is null when the selection is cleared, and the info panel then keeps
            // the last farm shown.
            if (newValue != null) {
                farmInfoController.set(newValue.getValue().getValue());
            }
        });

        MenuItem newStudyMenuItem = new MenuItem("Nouvelle étude");
        newStudyMenuItem.setOnAction(event -> createStudy());
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(newStudyMenuItem);

        // All rows share one context menu, which is bound to null on empty rows so that
        // right-clicking below the data opens nothing.
        farmTableView.setRowFactory(tableView -> {
            TreeTableRow<FarmTreeObject> row = new TreeTableRow<>();
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty())
                                                   .then((ContextMenu)null)
                                                   .otherwise(contextMenu));
            return row;
        });
    }

    /**
     * Unwraps the row in three steps: tree item, then FarmTreeObject, then FarmFx.
     */
    private static FarmFx farmOf(TreeTableColumn.CellDataFeatures<FarmTreeObject, ?> cellDataFeatures) {
        return cellDataFeatures.getValue().getValue().getValue();
    }

    private void initFilter() {
        // Reads the current text on each evaluation and matches it case-insensitively as a
        // substring of the name, official recipient, official address, mailing recipient or
        // mailing address, skipping blank fields; for example, "bois" matches a farm named "Ferme
        // du Bois".
        Predicate<? super FarmTreeObject> predicate = farmTreeObject -> {
            String filter = filterInputField.textProperty().get().toLowerCase();
            return filter.isBlank() ||
                   (StringUtils.isNotBlank(farmTreeObject.getValue().getName()) &&
                    farmTreeObject.getValue().getName().toLowerCase().contains(filter)) ||
                   (StringUtils.isNotBlank(farmTreeObject.getValue().getOfficialRecipient()) &&
                    farmTreeObject.getValue().getOfficialRecipient().toLowerCase().contains(filter)) ||
                   (StringUtils.isNotBlank(farmTreeObject.getValue().readableOfficialAddress(false)) &&
                    farmTreeObject.getValue().readableOfficialAddress(false).toLowerCase().contains(filter)) ||
                   (StringUtils.isNotBlank(farmTreeObject.getValue().getMailingRecipient()) &&
                    farmTreeObject.getValue().getMailingRecipient().toLowerCase().contains(filter)) ||
                   (StringUtils.isNotBlank(farmTreeObject.getValue().readableMailingAddress(false)) &&
                    farmTreeObject.getValue().readableMailingAddress(false).toLowerCase().contains(filter));
        };

        // Each text change invalidates the binding, which makes the filtered list re-run the same
        // predicate against the new text.
        filteredFarms
                .predicateProperty()
                .bind(Bindings.createObjectBinding(() -> predicate, filterInputField.textProperty()));
    }

    /**
     * An empty field makes the predicate accept every farm, so the full list returns.
     */
    public void clearSearch() {
        filterInputField.clear();
    }

    /**
     * Takes the farm from the current selection and passes it to a new StudyChoiceFxController
     * child created through createChild.
     */
    private void createStudy() {
        LOGGER.debug("Création d'une nouvelle étude type pour la ferme {}",
                     farmTableView.getSelectionModel().getSelectedItem().getValue().getValue().getName()
        );
        FxControllerAndView<StudyChoiceFxController, Pane> controllerAndView = createChild(StudyChoiceFxController.class);
        controllerAndView.getController()
                         .setFarm(farmTableView.getSelectionModel().getSelectedItem().getValue().getValue());
    }

    /**
     * Wraps a FarmFx as the grouped value so it can sit in the JFoenix recursive tree.
     */
    private static class FarmTreeObject extends RecursiveTreeObject<FarmTreeObject> {

        private FarmTreeObject(FarmFx farm) {setGroupedValue(farm);}

        public FarmFx getValue() {
            return (FarmFx) getGroupedValue();
        }

    }
}
