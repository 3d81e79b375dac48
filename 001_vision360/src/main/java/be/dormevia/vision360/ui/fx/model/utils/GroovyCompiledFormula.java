/*
 * Keeps one Groovy formula compiled as its text changes and publishes the result type, compile
 * error and referenced variable names as JavaFX properties. A text change stores a compile request
 * and schedules the work on the compiler scheduler. The result is then handed to the FX scheduler,
 * which drops it if a newer request is waiting. Links to the formulas this one uses form a graph
 * that is walked to detect circular dependencies.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyCompiler;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyRunner;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;

public class GroovyCompiledFormula {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyCompiledFormula.class);

    public static final String CIRCULAR_DEP_ERROR_MSG = "Dépendance circulaire détectée";
    public static final String MUST_BE_BOOLEAN = "Le résultat doit être de type boolean";

    /**
     * Holds the newest compile request not yet taken by the compiler thread; null means no compile
     * run is scheduled.
     */
    private final AtomicReference<GroovyCompiler.GroovyCompilation> runnerToCompile = new AtomicReference<>();

    private final Scheduler fxThreadScheduler;
    private final Scheduler compilerThread;
    private final ObservableStringValue name;
    private final SimpleObjectProperty<GroovyCompilationException> compilationError = new SimpleObjectProperty<>();

    private final SimpleObjectProperty<ClassNode> type = new SimpleObjectProperty<>();
    private final SimpleSetProperty<String> usedVariables = new SimpleSetProperty<>(
            FXCollections.observableSet(new HashSet<>()));
    /**
     * Formulas whose types this formula reads, filled in by the designer context's variable
     * watchers; only the loop check reads it.
     */
    private final HashSet<GroovyCompiledFormula> directlyUsedFormulas = new HashSet<>();
    private final ObservableStringValue formulaProperty;
    private final GroovyCompiler compiler;
    private final boolean mustBeBoolean;

    public GroovyCompiledFormula(final Scheduler compilerThread, final Scheduler fxThreadScheduler,
            final ObservableStringValue name, final ObservableStringValue formulaProperty,
            final GroovyCompiler compiler, final boolean mustBeBoolean) {
        this.compilerThread = compilerThread;
        this.fxThreadScheduler = fxThreadScheduler;
        this.name = name;
        this.formulaProperty = formulaProperty;
        this.compiler = compiler;
        this.mustBeBoolean = mustBeBoolean;

        formulaProperty.addListener((observableValue, oldFormula, newFormula) -> {
            synchronized (this) {
                recompile();
            }
        });
    }

    void recompile() {
        // Edits coalesce here. If text A and then text B arrive before the compiler thread runs,
        // the first swap returns null and schedules a run, and the second returns A's request and
        // schedules nothing. The single run then compiles B.
        if (runnerToCompile.getAndSet(compiler.requestCompile(name.get(), formulaProperty.get())) == null) {
            // We just need to trigger the execution of the call
            compilerThread.schedule(this::doRecompile);
        }
    }

    private void doRecompile() {
        // Taking and clearing the slot lets the next recompile schedule a fresh run.
        GroovyCompiler.GroovyCompilation compilation = runnerToCompile.getAndSet(null);
        try {
            GroovyRunner runner = compilation.compile();
            // A null return type skips the boolean check; any other type must equal the Boolean
            // class node.
            if (mustBeBoolean && runner.getReturnType() != null
                    && !runner.getReturnType().equals(ClassHelper.Boolean_TYPE)) {
                // Thrown into the catch below so that it is published like any other compile
                // error.
                throw new GroovyCompilationException(MUST_BE_BOOLEAN);
            }
            // Results move to the FX scheduler because the properties they update are observed
            // from there.
            fxThreadScheduler.schedule(() -> publishCompilationResults(runner.getReturnType(), null,
                    runner.getVariables().keySet()));
        } catch (GroovyCompilationException ex) {
            LOGGER.warn("Failed to compile {} : {}", name.get(), ex.getMessage());
            fxThreadScheduler.schedule(() -> publishCompilationResults(null, ex, Collections.emptySet()));
        }
    }

    private void publishCompilationResults(ClassNode resultType, GroovyCompilationException compilationException,
            Set<String> dependenciesVar) {
        // A non-null slot means newer text is waiting, so this result would be stale.
        if (runnerToCompile.get() == null) {
            compilationError.set(compilationException);
            type.set(resultType);
            // The non-short-circuit "|" runs both calls, so the set is edited in place and fires
            // per-element changes. For example, {a, b} with new names {b, c} loses a and gains c,
            // and the change is logged.
            if (usedVariables.get().retainAll(dependenciesVar) | usedVariables.get().addAll(dependenciesVar)) {
                LOGGER.debug("Dependencies of {} are now {}", name.get(), usedVariables.getValue());
            }
        } else {
            LOGGER.debug(
                    "There is ne compilation pending.  Skip the publication of the result until the new compile is done");
        }
    }

    /**
     * Only a formula currently holding an error recompiles; valid formulas are left alone.
     */
    public void recompileIfInvalid() {
        if (compilationError.get() != null) {
            LOGGER.debug("recompile {} because new variable was added and formula was not yet valid ({})", name.get(),
                    compilationError.get().getMessage());
            recompile();
        }
    }

    void addUsedFormula(GroovyCompiledFormula f) {
        directlyUsedFormulas.add(f);
    }

    void removeUsedFormula(GroovyCompiledFormula f) {
        directlyUsedFormulas.remove(f);
    }

    /**
     * Breadth-first walk over every formula reachable through used-formula links. If usedFormula
     * is reachable, this formula gets the circular error. For example, when A uses B and B then
     * starts using A, A's walk reaches B. The walk still runs to the end after a detection.
     */
    void breakIfAlreadyUsed(final GroovyCompiledFormula usedFormula) {
        // We may face a loop situation if the used formula is already used by the
        // formula that call for it.
        HashSet<GroovyCompiledFormula> alreadyExplored = new HashSet<>();
        ArrayDeque<GroovyCompiledFormula> toExplore = new ArrayDeque<>(directlyUsedFormulas);
        while (!toExplore.isEmpty()) {
            GroovyCompiledFormula explored = toExplore.removeFirst();
            // Skipping visited formulas stops the walk from cycling forever on a loop that already
            // exists.
            if (alreadyExplored.contains(explored)) {
                continue;
            }

            if (explored == usedFormula) {
                loopDetected();
            }

            alreadyExplored.add(explored);

            // let's dig deeper
            toExplore.addAll(explored.directlyUsedFormulas);
        }
    }

    /**
     * Clears the type and sets the circular error on this formula; the next successful publication
     * overwrites both.
     */
    private void loopDetected() {
        LOGGER.warn("Loop is detected");

        type.set(null);
        compilationError.set(new GroovyCompilationException(CIRCULAR_DEP_ERROR_MSG));
    }

    public GroovyCompilationException getCompilationError() {
        return compilationError.get();
    }

    public ObservableValue<? extends GroovyCompilationException> compilationErrorProperty() {
        return compilationError;
    }

    public ClassNode getType() {
        return type.get();
    }

    public SimpleObjectProperty<ClassNode> typeProperty() {
        return type;
    }

    public ObservableSet<String> getUsedVariables() {
        return usedVariables.get();
    }

    public SimpleSetProperty<String> usedVariablesProperty() {
        return usedVariables;
    }

    @Override
    public String toString() {
        return "GroovyCompiledFormula-" + name.get();
    }
}
