/*
 * Edits a reference data set in the form designer: a list of its entries, plus fields and buttons
 * to add or delete entries through ReferenceDataService. initialize sets up the list cell text,
 * the link between the name and description fields, and the button states. setDesignItem then
 * replaces those button bindings with versions that also check whether the catalogue is editable,
 * and loads the set's entries. addItem and deleteItem update the service first and then mirror the
 * change in the on-screen list.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.ui.fx.model.ReferenceDataFx;
import be.dormevia.vision360.ui.fx.model.RootFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerReferenceDataSetFx;
import be.dormevia.vision360.ui.fx.service.ReferenceDataService;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeItem;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("refdata-design-editor.fxml")
public class ReferenceDataSetEditorFxController extends DesignerItemEditorFxController<DesignerReferenceDataSetFx> {

   private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceDataSetEditorFxController.class);

   /**
    * Service used to load, create and remove the set's entries, each keyed by the set's id.
    */
   private final ReferenceDataService referenceDataService;

   @FXML
   private JFXListView<ReferenceDataFx> dropdownItems;
   @FXML
   public JFXTextField newDropdownItem;
   @FXML
   private JFXTextField newDropdownItemDesc;
   @FXML
   private JFXCheckBox needDesc;
   @FXML
   private JFXButton deleteItemButton;
   @FXML
   private JFXButton addItemButton;

   public ReferenceDataSetEditorFxController(ReferenceDataService referenceDataService) {
      this.referenceDataService = referenceDataService;
   }

   @FXML
   @Override
   public void initialize() {
      dropdownItems.setCellFactory(listView -> new ListCell<ReferenceDataFx>() {
         @Override
         protected void updateItem(final ReferenceDataFx item, final boolean empty) {
            super.updateItem(item, empty);
            // An entry with no display name shows a blank row, even if it has a name.
            if (empty || item == null || item.getDisplayName() == null) {
               setText(null);
            } else {
               // Example: display name "Yes" with name "Y" shows "Yes -> Y", while display name
               // "Y" with name "Y", or a blank display name, shows just "Y".
               if (!StringUtils.isBlank(item.getDisplayName()) && !item.getDisplayName().equals(item.getName())) {
                  setText(item.getDisplayName() + " -> " + item.getName());
               } else {
                  setText(item.getName());
               }
            }
         }
      });

      // The description checkbox starts unticked, so the description field starts as a disabled
      // mirror of the name field.
      needDesc.setSelected(false);

      linkNameAndDisplayName();

      needDesc.selectedProperty().addListener((observable, oldValue, newValue) -> {
         LOGGER.debug("Need a separated description ? {}", newValue);
         if (newValue) {
            newDropdownItemDesc.setDisable(false);

            // The text property is unbound first because a bound property can't be set, so clear
            // would otherwise fail.
            newDropdownItemDesc.textProperty().unbind();
            newDropdownItemDesc.clear();
         } else {
            linkNameAndDisplayName();
         }
      });

      // This binding and the next are replaced in setDesignItem by versions that also require an
      // editable catalogue.
      deleteItemButton.disableProperty().bind(Bindings.isNull(dropdownItems.getSelectionModel().selectedItemProperty()));

      addItemButton.disableProperty().bind(Bindings.isEmpty(newDropdownItem.textProperty()));
   }

   @Override
   public void setDesignItem(TreeItem<DesignerReferenceDataSetFx> selectedItem) {
      super.setDesignItem(selectedItem);

      // Every control below follows the catalogue's editable flag; bind replaces any earlier
      // binding on the same property.
      dropdownItems.editableProperty().bind(modelItem.getCatalogue().getEditable());
      newDropdownItem.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
      newDropdownItemDesc.editableProperty().bind(modelItem.getCatalogue().getEditable());
      needDesc.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
      deleteItemButton.disableProperty().bind(modelItem.getCatalogue().getEditable().not()
                                                 .or(Bindings.isNull(dropdownItems.getSelectionModel().selectedItemProperty())));
      addItemButton.disableProperty().bind(modelItem.getCatalogue().getEditable().not()
                                              .or(Bindings.isEmpty(newDropdownItem.textProperty())));


      bindBidirectional(displayName.textProperty(), modelItem.getDisplayName());
      // Entries are fetched using the id of the selected set, and setAll replaces any entries
      // already shown.
      List<ReferenceDataFx> referenceDataFxList = referenceDataService.getReferenceDataForSet(modelItem.getId().getValue());
      dropdownItems.getItems().setAll(referenceDataFxList);
   }

   /**
    * Disables the description field and makes it copy the name field as the user types.
    */
   private void linkNameAndDisplayName() {
      newDropdownItemDesc.setDisable(true);
      newDropdownItemDesc.textProperty().bind(newDropdownItem.textProperty());
   }

   public void addItem(ActionEvent actionEvent) {
      LOGGER.debug("Adding a new item in the dropdown proposals");

      // Finds the highest position among the listed entries, so each new entry is placed after the
      // last one.
      Optional<Integer> optionalMaxValue = dropdownItems.getItems().stream().map(ReferenceDataFx::getPosition).max(Comparator.comparingInt(value -> value
      ));

      // Example: positions 1, 3 and 2 give a new position of 4, and an empty list gives position
      // 1.
      int highestPos = optionalMaxValue.orElse(0);

      // The service creates the entry and returns it, and it is that returned object that is added
      // to the list.
      ReferenceDataFx newItem = referenceDataService.addReferenceDataInSet(modelItem.getId().getValue(), highestPos + 1,
                                                                           newDropdownItem.getText(),
                                                                           newDropdownItemDesc.getText()
                                                                          );

      dropdownItems.getItems().add(newItem);

      // After the append, the list is re-sorted by display name, so on-screen order is independent
      // of position. Entries without a display name come first.
      FXCollections.sort(dropdownItems.getItems(), Comparator.comparing(ReferenceDataFx::getDisplayName, Comparator.nullsFirst(Comparator.naturalOrder())));

      newDropdownItem.clear();
      newDropdownItemDesc.clear();
      // Unticking fires the checkbox listener only if the box was ticked, and that listener binds
      // the description back to the name field.
      needDesc.setSelected(false);
   }

   public void deleteItem(ActionEvent actionEvent) {
      LOGGER.debug("Deleting an item from the dropdown proposals");

      // Removes every selected entry from the service by its id.
      referenceDataService.remove(dropdownItems.getSelectionModel().getSelectedItems().stream().map(RootFx::getId).collect(Collectors.toList()));

      // Removes the entry at the selected index from the on-screen list.
      dropdownItems.getItems().remove(dropdownItems.getSelectionModel().getSelectedIndex());
   }
}
