/*
 * Prototype-scoped editor controller for a theme in the designer tree, backed by the
 * theme-design-editor view. Selecting a theme binds the display name and name fields to that
 * theme's model.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import be.dormevia.vision360.ui.fx.model.designer.DesignerThemeFx;
import be.dormevia.vision360.ui.fx.utils.Vision360VariableUtils;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
@FxmlView(value = "theme-design-editor.fxml")
public class ThemeEditorFxController extends DesignerItemEditorFxController<DesignerThemeFx> {


    @FXML
    protected TextField name;

    @Override
    public void setDesignItem(TreeItem<DesignerThemeFx> selectedItem) {
        // The superclass call runs first because the bindings below read modelItem for the newly
        // selected item.
        super.setDesignItem(selectedItem);
        bindBidirectional(displayName.textProperty(), modelItem.getDisplayName());
        bindBidirectional(name.textProperty(), modelItem.getName());
        // Each edit to the name is replaced in place by the text NAME_MATCHER.retainFrom returns,
        // so the filtered value is what reaches the model through the binding.
        name.textProperty().addListener((observable, oldValue, newValue) -> ((StringProperty) observable).setValue(Vision360VariableUtils.NAME_MATCHER.retainFrom(newValue)));
    }

    @Override
    @FXML
    public void initialize() {
    }
}
