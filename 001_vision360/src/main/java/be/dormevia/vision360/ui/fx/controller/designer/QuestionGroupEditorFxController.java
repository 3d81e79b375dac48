/*
 * Edits one question group in the form designer: once the tree item is set, the display-name field
 * is bound to the model, the column-count spinner is set up, and one radio button is built for
 * each question group type. Choosing a type writes it to the model. The column-count label and
 * spinner are shown and laid out only for the TABLE type. The toggle listener is added before the
 * buttons are built, so selecting the model's current type while building them fires the listener
 * and sets the initial visibility.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionGroupFx;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;

import net.rgielen.fxweaver.core.FxmlView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("question-group-design-editor.fxml")
public class QuestionGroupEditorFxController extends DesignerItemEditorFxController<DesignerQuestionGroupFx> {

   private static final Logger LOGGER = LoggerFactory.getLogger(QuestionGroupEditorFxController.class);

   @FXML
   private ToggleGroup typeGroup;

   @FXML
   private VBox questionGroupTypeRadioGroup;

   @FXML
   private Label colCountLabel;

   @FXML
   private Spinner<Number> colCount;

   /**
    * Nothing is wired here, because every binding needs the model item, which only arrives in
    * setDesignItem.
    */
   @FXML
   @Override
   public void initialize() {
   }

   @Override
   public void setDesignItem(TreeItem<DesignerQuestionGroupFx> selectedItem) {
      super.setDesignItem(selectedItem);

      bindBidirectional(displayName.textProperty(), modelItem.getDisplayName());

      // The spinner follows the catalogue's editable flag, so a read-only catalogue shows the
      // count but can't change it.
      colCount.disableProperty().bind(Bindings.not(modelItem.getCatalogue().getEditable()));
      // With editing off, the value can only change through the arrows, so it stays inside the
      // list of allowed values.
      colCount.setEditable(false);
      // The allowed values are the integers 1 to 50 inclusive, 50 entries in all.
      colCount.setValueFactory(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList(IntStream.rangeClosed(1, 50).boxed().collect(Collectors.toList()))));

      typeGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
         QuestionGroupType questionGroupType = (QuestionGroupType) newToggle.getUserData();

         modelItem.getQuestionGroupType().set(questionGroupType);
         // The label and spinner are hidden and unmanaged together, so for non-TABLE types they
         // take no layout space.
         colCountLabel.setVisible(QuestionGroupType.TABLE.equals(questionGroupType));
         colCountLabel.setManaged(QuestionGroupType.TABLE.equals(questionGroupType));
         colCount.setVisible(QuestionGroupType.TABLE.equals(questionGroupType));
         colCount.setManaged(QuestionGroupType.TABLE.equals(questionGroupType));

         // The spinner value is tied both ways to the model's column count only once TABLE is
         // chosen.
         if (QuestionGroupType.TABLE.equals(typeGroup.selectedToggleProperty().get().getUserData())) {
            Bindings.bindBidirectional(colCount.getValueFactory().valueProperty(), modelItem.getColCount());
         }
      });

      List<RadioButton> questionGroupTypes = Lists.newArrayList(QuestionGroupType.values()).stream().map(questionGroupType -> {
         final RadioButton rb = new RadioButton();
         rb.setPadding(new Insets(5, 0, 5, 0));
         rb.setText(questionGroupType.getLabel());
         rb.setUserData(questionGroupType);
         // The group is assigned before setSelected, so selecting a button changes the group's
         // selected toggle and fires the listener above.
         rb.setToggleGroup(typeGroup);
         if (questionGroupType.equals(modelItem.getQuestionGroupType().getValue())) {
            rb.setSelected(true);
            rb.requestFocus();
         }
         // The disable state is copied once from the editable flag rather than bound, so it keeps
         // the value it had when the item was set.
         rb.setDisable(!modelItem.getCatalogue().getEditable().get());
         return rb;
      }).collect(Collectors.toList());
      questionGroupTypeRadioGroup.getChildren().addAll(questionGroupTypes);

   }
}
