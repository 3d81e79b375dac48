package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyCompiler;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyVM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the Groovy compiler's variables in step with JavaFX observables, and re-evaluates every
 * formula that reads a variable whenever that variable changes.
 */
public class GroovyFxRuntimeContext {


    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyFxRuntimeContext.class);
    private final GroovyCompiler groovyCompiler;

    private final Map<String, VariableWatcher> sourceProperties;

    // All formulas, we must keep some of them because they listen to a field.
    private final ArrayList<GroovyRuntimeFormula> allFormulas;

    public GroovyFxRuntimeContext(long catalogVersion) {
        this.sourceProperties = new HashMap<>();
        this.allFormulas = new ArrayList<>();
        this.groovyCompiler = GroovyVM.cachingVM().createCompiler(catalogVersion);
    }



    public void declareVariable(String name, ClassNode propertyType) {
        groovyCompiler.setVariableType(name, propertyType);
        // Creating the watcher here lets formulas created later register on this name even before
        // any value is bound to it.
        this.sourceProperties.computeIfAbsent(name, n -> new VariableWatcher(name));

    }

    public <T> void addVariable(String name, ObservableValue<T> property) {
        LOGGER.debug("Add Variable {} = {}", name, property.getValue());
        // The watcher is shared by name, so later formulas still find it. Each call adds one more
        // listener and pushes the current value at once.
        VariableWatcher variableWatcher = sourceProperties.computeIfAbsent(name, n -> new VariableWatcher(name));
        variableWatcher.setValueProperty(property);
    }

    public void addArrayVariable(String name, int i, ObservableValue<?> valueProperty) {
        LOGGER.debug("Add Variable {}[{}] = {}", name, i, valueProperty.getValue());
        VariableWatcher arrayWatcher = sourceProperties.computeIfAbsent(name, n -> new VariableWatcher(name));
        arrayWatcher.setArrayValueProperty(i, valueProperty);

    }

    public Map<String,Object> getVariables() {
        return groovyCompiler.getVariables();
    }

    /**
     * Declares the named variable as a BigDecimal and evaluates the formula into it.
     * @param name the named variable
     * @param formula the groovy formula
     * @return an observable
     */
    ObservableValue<Number> createGroovyNumericEvaluation(String name, String formula) {
        declareVariable(name, ClassHelper.BigDecimal_TYPE);
        // Unchecked cast: the result property holds Object, so a formula that yields a non-Number
        // still ends up in this observable.
        return (ObservableValue<Number>)addFormula(name, formula).resultProperty();
    }

    public GroovyRuntimeFormula addFormula(String name, String formula) {
        // Row -1 marks an evaluation that is not tied to an indexed entry.
        GroovyRuntimeFormula result = createGroovyEvaluation(name, formula, -1);
        // Publishing the result under the same name makes formulas that read this name refresh
        // whenever this one changes.
        addVariable(name, result.resultProperty());
        return result;
    }

    public GroovyRuntimeFormula addArrayFormula(String name, int row, String formula) {
        GroovyRuntimeFormula result = createGroovyEvaluation(name, formula, row);
        addArrayVariable(name, row, result.resultProperty());
        return result;
    }


    public void removeArrayElement(String name, int row) {
        // Formulas for the removed row are unregistered first, while rows still hold their old
        // numbers. Only exact name and row matches are dropped.
        sourceProperties.values().forEach(w -> w.removeDerivedVariable(name,row));
        ListIterator<GroovyRuntimeFormula> it = allFormulas.listIterator();
        while(it.hasNext()) {
            GroovyRuntimeFormula formula = it.next();
            if (formula.getName().equals(name)) {
                int fRow = formula.getRow();
                // Later rows move down by one. For example, after removing row 1 of rows 0..2, the
                // row 2 formula becomes row 1 and is evaluated at that index.
                if (fRow > row) {
                    formula.setRow(fRow - 1);
                    formula.refresh();
                } else if (fRow == row) {
                    it.remove();
                }
            }
        }
        // The name must already have a watcher; otherwise this throws a NullPointerException.
        VariableWatcher variableWatcher = sourceProperties.get(name);
        variableWatcher.removeArrayValue(row);
    }

    public GroovyValidationReport addValidation(String validationFormula) {
        // Validations are not published as variables. They only listen to the variables they read.
        return new GroovyValidationReport(createGroovyEvaluation("anaonymous_validation", validationFormula, -1));
    }

    public GroovyValidationReport addArrayValidation(int row, String validationFormula) {
        return new GroovyValidationReport(createGroovyEvaluation("anaonymous_validation", validationFormula, row));
    }

    /**
     * Maintains the coherency.  Everytime a formula is evaluated, we have to listen to the result property of that
     * formula.  That allows propagating the changes.
     * @param name result name
     * @param formula groovy text
     * @return a reference to the formula
     */
    private GroovyRuntimeFormula createGroovyEvaluation(String name, String formula, int row) {
        // The constructor compiles and evaluates at once. A compilation error propagates, and
        // nothing is registered.
        GroovyRuntimeFormula result = new GroovyRuntimeFormula(groovyCompiler, formula, name, row);
        // Kept here so removeArrayElement can renumber or drop indexed formulas.
        allFormulas.add(result);

        result.getUsedVariables().forEach(var -> {
            // The variable can be anything because it can be declared before filling the GroovycontextRuntime.
            // Thus, we just keep the variable name.  When a formula is triggered, all "input" properties has been updated
            VariableWatcher variableWatcher = sourceProperties.get(var);
            // A variable without a watcher is only logged, so changes to it never refresh this
            // formula.
            if (variableWatcher != null) {
                variableWatcher.addDerivedVariable(result);
            } else {
                LOGGER.warn("Unknown variable " + var);
            }
        });
        return result;

    }



    /**
     * One per variable name. It holds the formulas to refresh when the bound value changes.
     */
    private class VariableWatcher {

        private final ArrayList<GroovyRuntimeFormula> derivedFormulas;
        /**
         * The value property of each array row, by row, so a change is written at the row's
         * current index once earlier rows were removed.
         */
        private final ArrayList<ObservableValue> arrayValueProperties = new ArrayList<>();
        private final String varName;

        public VariableWatcher(String varName) {
            this.derivedFormulas = new ArrayList<>();
            this.varName = varName;
        }

        public void setValueProperty(ObservableValue property) {
            property.addListener((updatedProp, oldVal, newVal) -> {
                LOGGER.debug("Groovy variable {} set to {}", varName , newVal);
                groovyCompiler.setVariable(varName, newVal);
                refreshDerivedFormulas();
            });
            // The current value is pushed right away, so formulas evaluate without waiting for the
            // first change.
            groovyCompiler.setVariable(varName, property.getValue());
            refreshDerivedFormulas();
        }

        public void setArrayValueProperty(int row, ObservableValue property) {
            while (arrayValueProperties.size() <= row) {
                arrayValueProperties.add(null);
            }
            arrayValueProperties.set(row, property);
            property.addListener((updatedProp, oldVal, newVal) -> {
                // A removed row is no longer written; a later row is written at its new index.
                int currentRow = arrayValueProperties.indexOf(updatedProp);
                if (currentRow < 0) {
                    return;
                }
                LOGGER.debug("Groovy variable {}[{}] set to {}", varName, currentRow, newVal);
                groovyCompiler.setArrayValue(varName, currentRow, newVal);
                refreshDerivedFormulas();
            });
            groovyCompiler.setArrayValue(varName, row, property.getValue());
            refreshDerivedFormulas();
        }

        public void removeArrayValue(int row) {
            if (row < arrayValueProperties.size()) {
                arrayValueProperties.remove(row);
            }
            groovyCompiler.removeArrayValue(varName, row);
            refreshDerivedFormulas();
        }

        /**
         * Refresh what depends on this property.
         */
        protected void refreshDerivedFormulas() {
            derivedFormulas.forEach(GroovyRuntimeFormula::refresh);
        }

        public void addDerivedVariable(GroovyRuntimeFormula formula) {
            this.derivedFormulas.add(formula);
        }

        public void removeDerivedVariable(String name, int pos) {
            derivedFormulas.removeIf(f -> name.equals(f.getName()) && pos == f.getRow());
        }
    }
}
