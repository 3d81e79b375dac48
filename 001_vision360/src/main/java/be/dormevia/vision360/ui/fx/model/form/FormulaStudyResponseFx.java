/*
 * Form response whose value is computed rather than typed: the question's formula is registered in
 * its Groovy runtime context, per row for multi-valued groups, and the value property is bound to
 * the formula's result. The response is valid while evaluation reports no error, and permanently
 * invalid when the formula does not compile.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.utils.GroovyCompilationException;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;
import be.dormevia.vision360.ui.fx.model.utils.GroovyRuntimeFormula;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class FormulaStudyResponseFx extends AbstractStudyResponseFx implements StudyResponseFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormulaStudyResponseFx.class);
    private GroovyRuntimeFormula groovyEvaluation;

    /**
     * @param zeroBasedRow The row where the response is. Not <code>null</code> for multi-valued
     */
    public FormulaStudyResponseFx(QuestionFx questionFx, Response response, Integer zeroBasedRow) {
        super(questionFx, response);
        final GroovyFxRuntimeContext groovyContext = questionFx.getGroovyRuntimeContext();
        try {
            if (questionFx.getQuestionGroupFx().getQuestionGroupType() == QuestionGroupType.MULTI_VALUED) {
                // Spring's Assert throws IllegalArgumentException here when a multi-valued
                // response arrives without a row.
                Assert.notNull(zeroBasedRow, "row is not defined");
                groovyEvaluation = groovyContext.addArrayFormula(questionFx.getName(), zeroBasedRow, questionFx.getFormula());
            } else {
                groovyEvaluation = groovyContext.addFormula(questionFx.getName(), questionFx.getFormula());
            }
            // Binding replaces the value the base constructor parsed from the stored response, so
            // from now on the value follows the formula.
            valueProperty().bind(groovyEvaluation.resultProperty());
            addValidation(Bindings.createBooleanBinding(
                            () -> groovyEvaluation.executionErrorProperty().getValue() == null,
                            groovyEvaluation.executionErrorProperty()),
                    "evaluationOK");
        } catch (GroovyCompilationException ex) {
            LOGGER.error("Formula compilation error (should not have been published)", ex);
            // The value stays the stored one, and this constant false validator keeps the response
            // invalid, so setGroup later records an error for it.
            addValidation(new SimpleBooleanProperty(false), "compilationOK");
        }
    }
}
