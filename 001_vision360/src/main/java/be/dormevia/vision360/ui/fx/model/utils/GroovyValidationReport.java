/*
 * Turns a formula result into a boolean binding that recomputes whenever the formula's result
 * property changes and reports valid unless that result is the Boolean false.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;

public class GroovyValidationReport {
    private final BooleanExpression isValidResult;

    GroovyValidationReport(GroovyRuntimeFormula formula) {
       isValidResult = Bindings.createBooleanBinding(() -> {
           Object result = formula.getResult();
           // Null or non-Boolean results count as valid.
           if (result == null || !(result instanceof Boolean)) {
               return true;
           }
           return (Boolean)result;
       }, new Observable[]{formula.resultProperty()});
    }

    public BooleanExpression isValidResult() {
        return isValidResult;
    }
}
