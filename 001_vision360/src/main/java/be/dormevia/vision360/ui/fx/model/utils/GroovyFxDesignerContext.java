/*
 * Manages Groovy formulas and the variables they reference, all sharing one compiler created for a
 * catalog version. Each variable name maps to a watcher holding its type property, the formula
 * that produces it if any, and the formulas that use it. When a formula publishes new used names,
 * the watchers are linked or unlinked and checked for loops. A type change updates the compiler
 * and then recompiles the variable's users. A non-null type or an edit to text that contained a
 * class definition triggers wider recompiles.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyCompiler;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyVM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.SetChangeListener;

import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

public class GroovyFxDesignerContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyFxDesignerContext.class);
    private final GroovyCompiler compiler;
    private final long catalogVersion;
    /**
     * Variable name to watcher; a redeclared name reuses its watcher until removeVariable drops
     * it.
     */
    private final Map<String, VariableTypeWatcher> sourceTypesProperties = new HashMap<>();
    private final ArrayList<GroovyCompiledFormula> allCompiledFormulas = new ArrayList<>();
    private final Scheduler fxThreadScheduler;
    private final Scheduler compilerThreadScheduler;

    public GroovyFxDesignerContext(Scheduler compilerThreadScheduler, Scheduler fxThreadScheduler, long catalogVersion) {
        this.compilerThreadScheduler = compilerThreadScheduler;
        this.fxThreadScheduler = fxThreadScheduler;
        this.compiler = GroovyVM.noCachingVM().createCompiler(catalogVersion);
        this.catalogVersion = catalogVersion;
    }

    void declareVariable(final String name, final ObservableValue<ClassNode> propertyType) {
        declareVariable(name, propertyType, null);
    }

    /**
     * Declare a variable and bind its type to the observable value.
     * The formula is also optional.  If set, it is used to ensure that there is no circular dependency.
     *
     */
    public void declareVariable(final String name, final ObservableValue<ClassNode> propertyType,
                                final GroovyCompiledFormula formula) {
        LOGGER.debug("Declare {} with current type {}", name, propertyType.getValue());
        // The compiler gets the current type at once, even when it is still null.
        compiler.setVariableType(name, propertyType.getValue());
        VariableTypeWatcher variableWatcher = sourceTypesProperties.computeIfAbsent(name,
                key -> new VariableTypeWatcher(key));
        // Reusing the watcher keeps its registered users; only the type source and producing
        // formula are replaced.
        variableWatcher.setType(propertyType, formula);
        if (!(propertyType.getValue() == null)) {
            // there is now a variable defined
            recompileInvalidFormulas();
        }
        // Any non-null new type reruns the formulas currently in error, in addition to the
        // watcher's own listener that updates the compiler.
        propertyType.addListener((observableValue, oldClassNode, newClassNode) -> {
            if (newClassNode != null) {
                recompileInvalidFormulas();
            }
        });
    }

    private void recompileInvalidFormulas() {
        allCompiledFormulas.stream().forEach(compiledFormula -> compiledFormula.recompileIfInvalid());
    }

    /**
     * A null name is ignored. Once the watcher is removed from the map, its type listener stops
     * acting even if the property changes later.
     */
    public void removeVariable(final String name) {
        if (name != null) {
            compiler.removeVariableType(name);
            // We must also recompile the formula that use this formula
            VariableTypeWatcher removed = sourceTypesProperties.remove(name);
            if (removed != null) {
                // Users recompile so that they report the now-unknown variable.
                removed.recompiledDerivedFormulas();
            }
        }
    }

    GroovyCompiledFormula createAnonymousCompiledFormula(ObservableStringValue formula) {
        return createCompiledFormula(new SimpleStringProperty("anonymous"), formula);
    }

    /**
     * Create a special formula that has to return a boolean.
     *
     */
    public GroovyCompiledFormula createValidationFormula(ObservableStringValue formula) {
    	// Passes true for mustBeBoolean; unlike createCompiledFormula, no full-recompilation
    	// listener is added on text change.
    	GroovyCompiledFormula result = new GroovyCompiledFormula(compilerThreadScheduler, fxThreadScheduler,
    			new SimpleStringProperty("validation"), formula, compiler, true);
    	initCompiledFormula(result);
    	return result;
    }

    public GroovyCompiledFormula createCompiledFormula(final ObservableStringValue name,
            final ObservableStringValue formula) {
    	GroovyCompiledFormula result = new GroovyCompiledFormula(compilerThreadScheduler, fxThreadScheduler, name,
    			formula, compiler, false);
    	initCompiledFormula(result);
        formula.addListener(this::checkFullRecompilationOnFormulaChange);
        return result;
    }

	private void initCompiledFormula(GroovyCompiledFormula result) {
		allCompiledFormulas.add(result);
    	// Registered before the first recompile so that the first published set of used variables
    	// reaches the watchers.
    	result.usedVariablesProperty().addListener((SetChangeListener.Change<? extends String> change) -> {
    	    if(change.wasAdded()) {
                VariableTypeWatcher variableWatcher = sourceTypesProperties.get(change.getElementAdded());
                if (variableWatcher == null) {
                    // The formula is not linked here, so a later change to this variable's type
                    // will not recompile it.
                    LOGGER.error("{} has no variable watcher, but its type exists in the groovy binding.", change.getElementAdded());
                } else {
                    variableWatcher.addDerivedVariable(result);
                }
            }
    	    if (change.wasRemoved()) {
                VariableTypeWatcher variableWatcher = sourceTypesProperties.get(change.getElementRemoved());
                if (variableWatcher != null) {
                    variableWatcher.removeDerivedVariable(result);
                } else {
                    LOGGER.warn("Unknown variable "+change.getElementRemoved());
                }
            }
    	});
    	result.recompile();
	}

    GroovyCompiledFormula declareFormula(String name, ObservableStringValue formula) {
        GroovyCompiledFormula result = createCompiledFormula(new SimpleStringProperty(name), formula);
        // The formula's result type becomes a variable under the formula's own name, and passing
        // the formula enables loop checks for its users.
        declareVariable(name, result.typeProperty(), result);
        return result;
    }

    /**
     * Triggers only when the previous text contained "class ". For example, editing "class Foo {}"
     * clears the caching VM's cache for this catalog version and recompiles every formula; the
     * edited formula's own request coalesces with its listener's one.
     */
    void checkFullRecompilationOnFormulaChange(ObservableValue<? extends String> obj, String oldVal, String newVal) {
        if (oldVal != null && (oldVal.contains("class "))) {
            LOGGER.debug("A class definition has changed.  We need to recompile everything that rely on a class of the package");
            // We must clean the cached compiled classes, to ensure that new
            // compilation fetches the new classes
            GroovyVM.cachingVM().clearCache(catalogVersion);
            // Recompile send the compilation to a different thread.  The value
            // of the property is saved until compilation is done.
            allCompiledFormulas.forEach(GroovyCompiledFormula::recompile);
        }
    }

    /**
     * Per-variable record of where the type comes from and which formulas depend on it.
     */
    private class VariableTypeWatcher {

        private GroovyCompiledFormula myFormula;
        private ObservableValue<ClassNode> myType;
        private final Set<GroovyCompiledFormula> userFormulas = new HashSet<>();
        private final String varName;

        public VariableTypeWatcher(final String varName) {
            this.varName = varName;
        }

        public void setType(final ObservableValue<ClassNode> propertyType, final GroovyCompiledFormula formula) {
            myFormula = formula;
            myType = propertyType;
            propertyType.addListener((observableValue, oldType, newType) -> {
                // Only the latest declaration of a variable still declared sets its type.
                if (myType != propertyType || sourceTypesProperties.get(varName) != this) {
                    return;
                }
                LOGGER.debug("Type of {} changed from {} to {}", varName, oldType, newType);
                // The compiler receives the new type before the users recompile, so they compile
                // against it.
                GroovyFxDesignerContext.this.compiler.setVariableType(varName, newType);
                recompiledDerivedFormulas();
            });
        }

        private void recompiledDerivedFormulas() {
            userFormulas.stream().forEach(f -> f.recompile());
        }

        public void addDerivedVariable(GroovyCompiledFormula derivedFormula) {
            LOGGER.debug("Add derived property {{}} to {}", derivedFormula, varName);
            // For a formula-backed variable, the producer first checks whether the user is already
            // reachable from it, then records the user-to-producer link used by later loop checks.
            if (myFormula != null) {
                myFormula.breakIfAlreadyUsed(derivedFormula);
                derivedFormula.addUsedFormula(myFormula);
            }
            userFormulas.add(derivedFormula);
        }

        public void removeDerivedVariable(GroovyCompiledFormula formula) {
            LOGGER.debug("Remove derived property {{}} from {}", formula, varName);
            userFormulas.remove(formula);
            if (myFormula != null) {
                formula.removeUsedFormula(myFormula);
            }
        }

    }

}
