/*
 * A JFX text field that checks its text against a number pattern and publishes the result in
 * validProperty after every text change; a mandatory flag can also be set and read.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.base.ValidatorBase;

import javafx.beans.property.SimpleBooleanProperty;

public class NumericTextField extends JFXTextField {

    /**
     * Whole-text pattern: optional sign, digits, an optional comma decimal part and an optional
     * exponent of one or two digits. For example, "-12,5e3" and the empty string match, while
     * "1.5" and "1e100" do not.
     */
    private static final String VALID_NUMBER = "^[-+]?\\d*(,\\d+)?([eE][-+]?\\d{1,2})?$";

    private boolean mandatory = false;

    private final SimpleBooleanProperty validProperty = new SimpleBooleanProperty(true);

    public NumericTextField() {
        super();
        setPrefHeight(35);
        setMinHeight(35);
        init();
    }

    public NumericTextField(String text) {
        super(text);
        setPrefHeight(35);
        setMinHeight(35);
        init();
    }

    public void init() {
        getValidators().add(new RegexValidator("Valeur non valide", VALID_NUMBER));
        // validate() runs the registered validators, so validProperty follows each edit; it starts
        // as true before any edit.
        textProperty().addListener((observable, oldValue, newValue) -> validProperty.setValue(validate()));

    }

    public SimpleBooleanProperty validProperty() {
        return validProperty;

    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    private static class RegexValidator extends ValidatorBase {
        private final String regex;

        public RegexValidator(String message, String regex) {
            super(message);
            this.regex = regex;
        }

        @Override
        protected void eval() {
            // Other control types are not evaluated and keep their previous error state.
            if (srcControl.get() instanceof JFXTextField) {
                JFXTextField textField = (JFXTextField) srcControl.get();
                String value = textField.getText();
                hasErrors.set(!value.matches(regex));
            }
        }
    }
}
