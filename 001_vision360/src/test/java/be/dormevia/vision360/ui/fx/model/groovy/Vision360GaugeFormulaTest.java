/*
 * Compiles gauge formulas in a GroovyFxRuntimeContext and reads back the Vision360Gauge results.
 * The tests check that a result follows later changes of a bound variable property, and that the
 * designer's sample gauge scripts run. Each test passes its own number to the context constructor.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;
import be.dormevia.vision360.ui.fx.model.utils.GroovyRuntimeFormula;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;

import org.codehaus.groovy.ast.ClassHelper;
import org.junit.jupiter.api.Test;

/**
 * Gauge formulas as a study runs them: compiled and evaluated by the program's Groovy context.
 */
class Vision360GaugeFormulaTest {

    @Test
    void gaugeFormulaFollowsAnsweredAndUnansweredVariable() {
        GroovyFxRuntimeContext context = new GroovyFxRuntimeContext(9001);
        // The variable is declared with its Groovy type before a property is bound to it, and the
        // property starts with no value.
        context.declareVariable("surface", ClassHelper.BigDecimal_TYPE);
        SimpleObjectProperty<BigDecimal> surface = new SimpleObjectProperty<>();
        context.addVariable("surface", surface);

        GroovyRuntimeFormula gauge = context.addFormula("jauge",
                "return new Vision360Gauge(0, 200, surface, false, \"Surface\", \"ha\");");
        // Even with no answer the gauge is built, with a null value and a max of 200.
        Vision360Gauge unanswered = (Vision360Gauge) gauge.getResult();
        assertNull(unanswered.getValue());
        // compareTo ignores scale, so 200 matches whatever scale the gauge stores.
        assertEquals(0, unanswered.getMax().compareTo(new BigDecimal("200")));

        // Setting the property changes the next result without adding the formula again: getResult
        // now gives a gauge with value 42.5.
        surface.set(new BigDecimal("42.5"));
        Vision360Gauge answered = (Vision360Gauge) gauge.getResult();
        assertEquals(0, answered.getValue().compareTo(new BigDecimal("42.5")));
        assertEquals("ha", answered.getUnit());
    }

    @Test
    void sampleGaugeScriptsOfTheDesignerRun() {
        GroovyFxRuntimeContext context = new GroovyFxRuntimeContext(9002);
        for (QuestionType type : new QuestionType[] {QuestionType.LINEAR_GAUGE, QuestionType.FUEL_GAUGE}) {
            // Each sample is added under its own name, e.g. jauge_LINEAR_GAUGE; both show 42, and
            // only the linear one is symmetric.
            Vision360Gauge gauge = (Vision360Gauge) context.addFormula("jauge_" + type.name(), QuestionType.getSampleCode(type)).getResult();
            assertEquals(0, gauge.getValue().compareTo(new BigDecimal("42")));
            assertEquals(type == QuestionType.LINEAR_GAUGE, gauge.isSymmetric());
        }
    }
}
