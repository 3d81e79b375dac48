/*
 * Picks the group component for a question type: all three string types share one string group,
 * and any type not listed gives null, so callers must check the result.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.commons.enumeration.QuestionType;

public class ResponseGroupComponentFactory {
    public ResponseGroupComponent getResponseComponent(QuestionType questionType) {
        switch (questionType) {
            case SHORT_STRING:
            case LONG_STRING:
            case COMMENT:
                return new StringResponseGroupComponent();
            case DROPDOWN:
                return new DropdownResponseGroupComponent();
            case NUMERIC:
                return new NumericResponseGroupComponent();
            case BOOLEAN:
                return new BooleanResponseGroupComponent();
            default:
                return null;
        }
    }
}
