/*
 * Base for designer editors of one element picked in a tree. setDesignItem takes the element from
 * the tree item, caps its display name length and allows editing only while the element's
 * catalogue is editable. getLoadingPanel builds a centred spinner with a message for subclasses to
 * show while work runs.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.model.designer.DesignElementFx;

import com.jfoenix.controls.JFXButton;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public abstract class DesignerItemEditorFxController<T extends DesignElementFx> extends BaseFxController<Pane> {

    @FXML
    protected TextField displayName;

    @FXML
    protected JFXButton addElementButton;

    protected T modelItem;

    public void setDesignItem(TreeItem<T> selectedTreeItem) {
        this.modelItem = selectedTreeItem.getValue();
        // limit the display name to 250 characters
        displayName.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().length() <= 250 ? change : null));
        displayName.editableProperty().bind(modelItem.getCatalogue().getEditable());

        // The null check skips the button in views that do not inject addElementButton.
        if(addElementButton != null) {
            addElementButton.disableProperty().bind(modelItem.getCatalogue().getEditable().not());
        }
    }

    protected Pane getLoadingPanel(String message) {
        var progressIndicator = new ProgressIndicator();

        var loadingMessage = new Label(message);
        loadingMessage.setFont(new Font(14));
        var vBox = new VBox(progressIndicator, loadingMessage);
        vBox.setSpacing(15);
        vBox.setAlignment(Pos.CENTER);
        // These anchors stretch the box to fill an AnchorPane parent with 10-pixel side margins;
        // other parents ignore them.
        AnchorPane.setRightAnchor(vBox, 10.0);
        AnchorPane.setLeftAnchor(vBox, 10.0);
        AnchorPane.setBottomAnchor(vBox, 0.0);
        AnchorPane.setTopAnchor(vBox, 0.0);
        return vBox;
    }

}
