/*
 * Checks the rules that formulas follow when they are compiled and run: division by a decimal
 * zero, min and max where some values are missing, compound assignment, array rows bound to
 * properties, removed variables in the designer context, and two compiled copies of one formula
 * running at once. Each test uses its own number for its context or compiler.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyVM;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.junit.jupiter.api.Test;

import reactor.core.scheduler.Schedulers;

/**
 * Formula rules as the program compiles and runs them: null-safe arithmetic, aggregates, variables
 * and rows.
 */
class FormulaRulesTest {

    @Test
    void divisionByADecimalZeroGivesNoValue() {
        // Dividing by 0.00 records no execution error and leaves the result null.
        GroovyRuntimeFormula ratio = new GroovyFxRuntimeContext(9101).addFormula("ratio", "10 / 0.00");
        assertNull(ratio.getExecutionError());
        assertNull(ratio.getResult());
    }

    @Test
    void minSkipsVariablesWithoutValue() {
        // surface and the first poids row have no value, so min is taken over 1 and 2, which gives
        // 1.
        assertEquals(BigDecimal.ONE, contextWithoutSomeValues(9102).addFormula("plusPetit", "min(surface, poids, 2)").getResult());
    }

    @Test
    void maxSkipsVariablesWithoutValue() {
        // The same values, 1 and 2, give a max of 2.
        assertEquals(BigDecimal.valueOf(2), contextWithoutSomeValues(9103).addFormula("plusGrand", "max(surface, poids, 2)").getResult());
    }

    /**
     * surface has no value, and poids has two rows: one without value and 1.
     */
    private static GroovyFxRuntimeContext contextWithoutSomeValues(long catalogVersion) {
        GroovyFxRuntimeContext context = new GroovyFxRuntimeContext(catalogVersion);
        context.declareVariable("surface", ClassHelper.BigDecimal_TYPE);
        context.declareVariable("poids", ClassHelper.BigDecimal_TYPE.makeArray());
        context.addArrayVariable("poids", 0, new SimpleObjectProperty<BigDecimal>());
        context.addArrayVariable("poids", 1, new SimpleObjectProperty<>(BigDecimal.ONE));
        return context;
    }

    @Test
    void compoundAssignmentUpdatesTheVariable() {
        // t goes from 1 to 1 + 2 = 3, then to 3 * 5 = 15.
        GroovyRuntimeFormula total = new GroovyFxRuntimeContext(9104).addFormula("total",
                "BigDecimal t = 1\nt += 2\nt *= 5\nreturn t");
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) total.getResult()));
    }

    @Test
    void removedRowLeavesTheOtherRowsInPlace() {
        GroovyFxRuntimeContext context = new GroovyFxRuntimeContext(9105);
        context.declareVariable("poids", ClassHelper.BigDecimal_TYPE.makeArray());
        SimpleObjectProperty<BigDecimal>[] rows = new SimpleObjectProperty[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = new SimpleObjectProperty<>(BigDecimal.valueOf(i));
            context.addArrayVariable("poids", i, rows[i]);
        }
        // After row 1 is removed, rows[1] is detached, so setting it to 1 changes nothing; rows[2]
        // still feeds the variable, which now holds 0 and 10.
        context.removeArrayElement("poids", 1);
        rows[2].set(BigDecimal.TEN);
        rows[1].set(BigDecimal.ONE);
        assertArrayEquals(new BigDecimal[] {BigDecimal.ZERO, BigDecimal.TEN}, (Object[]) context.getVariables().get("poids"));
    }

    @Test
    void removedVariableStaysUnknownWhenItsTypeChanges() {
        // Both schedulers are Reactor's immediate one, which runs work on the calling thread, so
        // the compiled formula can be checked without waiting.
        GroovyFxDesignerContext context = new GroovyFxDesignerContext(Schedulers.immediate(), Schedulers.immediate(), 9106);
        SimpleObjectProperty<ClassNode> type = new SimpleObjectProperty<>(ClassHelper.BigDecimal_TYPE);
        context.declareVariable("ancien", type, null);
        context.removeVariable("ancien");
        // Changing the type of the removed variable must not bring it back: a formula that names
        // it still fails to compile.
        type.set(ClassHelper.STRING_TYPE);
        assertNotNull(context.createCompiledFormula(new SimpleStringProperty("f"), new SimpleStringProperty("ancien")).getCompilationError());
    }

    @Test
    void twoRunnersOfOneFormulaKeepTheirOwnRow() throws Exception {
        String formula = "sleep(400)\nreturn row";
        var first = GroovyVM.cachingVM().createCompiler(9107).requestCompile("a", formula).compile();
        var second = GroovyVM.cachingVM().createCompiler(9107).requestCompile("b", formula).compile();
        // The first evaluation sleeps 400 ms on another thread. 100 ms later the second evaluates
        // row 2 and must get 2, and the first must still return its own row, 1.
        CompletableFuture<Object> firstRow = CompletableFuture.supplyAsync(() -> first.eval(1));
        Thread.sleep(100);
        assertEquals(BigDecimal.valueOf(2), second.eval(2));
        assertEquals(BigDecimal.valueOf(1), firstRow.get());
    }
}
