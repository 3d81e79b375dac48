/*
 * A CheckBox whose fire toggles the selection and fireToTrue always selects it. Each then
 * dispatches an ActionEvent, and neither does anything while the box is disabled.
 */
package be.dormevia.vision360.ui.fx.component;

import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;

public class AutoSelectableCheckBox extends CheckBox {

    public void fire() {
        if(!isDisabled()) {
            this.setSelected(!isSelected());
            this.fireEvent(new ActionEvent());
        }
    }

    public void fireToTrue() {
        if(!isDisabled()) {
            this.setSelected(true);
            this.fireEvent(new ActionEvent());
        }
    }
}
