package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyCompiler;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyRunner;

import java.util.Set;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A compiled Groovy formula whose result and last error are exposed as JavaFX properties. It can
 * be tied to one row of an indexed variable.
 */
public class GroovyRuntimeFormula {
    private final static Logger LOGGER = LoggerFactory.getLogger(GroovyRuntimeFormula.class);

    private final GroovyRunner runner;

    // Variables need to evaluate the formula.  This is not static and fixed, because each time a variable mentioned in
    // it is modified, we need to refresh.
    private final Set<String> usedVariables;

    private final SimpleObjectProperty<Object> result;

    private final SimpleObjectProperty<RuntimeException> executionError;
    // -1 means the evaluation is not related to a collection indexed entry.
    private int row;
    private final GroovyCompiler compiler;
    private final String name;
    private boolean isAllDependenciesAvailable = false;

    public GroovyRuntimeFormula(GroovyCompiler compiler, String formula, String name, int row) {
        this.result = new SimpleObjectProperty<>();
        this.executionError = new SimpleObjectProperty<>();
        this.compiler = compiler;
        this.name = name;
        try {
            // On compilation failure the formula is logged in truncated form and the exception is
            // rethrown, so no instance exists.
            this.runner = compiler.requestCompile(name, formula).compile();
        } catch (GroovyCompilationException ex) {
            LOGGER.error("Failed to compile {}={} : {}", name, GroovyCompiler.truncateFormula(formula), ex.getMessage());
            throw ex;
        }
        this.row = row;
        // The variable set is fixed at compile time.
        this.usedVariables = runner.getVariables().keySet();
        refresh();
    }

    public void refresh() {
        // Until every used variable has a value, the result stays as it was (null at first).
        if (missingDependencies()) {
            LOGGER.debug("We are missing some dependencies, so we don't need to evaluate (to only get an exception)");
            return;
        }
        try {
            result.set(runner.eval(row));
            executionError.set(null);
        } catch (NullPointerException ignored ) {
            // We set nothing as this is a common use case. Does some groovy code make an unchecked access like x.y.z when x.y is null
        } catch (RuntimeException ex) {
            LOGGER.warn("Failed to evaluate {{}} : {}", runner, ex.getMessage());
            // The result keeps its last successful value; only the error is replaced.
            executionError.set(ex);
        }
    }

    private boolean missingDependencies() {
        // Latched: once all variables were present, the check is never repeated.
        isAllDependenciesAvailable = isAllDependenciesAvailable || usedVariables.stream().allMatch(v -> compiler.hasVariable(v));
        return !isAllDependenciesAvailable;
    }

    public Object getResult() {
        return result.get();
    }

    public ObservableValue<?> resultProperty() {
        return result;
    }

    public RuntimeException getExecutionError() {
        return executionError.get();
    }

    public ObservableValue<? extends RuntimeException> executionErrorProperty() {
        return executionError;
    }

    public Set<String> getUsedVariables() {
        return usedVariables;
    }

    public int getRow() {
        return row;
    }

    /**
     * This does not re-evaluate; callers must call refresh.
     */
    public void setRow(int row) {
        this.row = row;
    }

    public String getName() {
        return name;
    }
}
