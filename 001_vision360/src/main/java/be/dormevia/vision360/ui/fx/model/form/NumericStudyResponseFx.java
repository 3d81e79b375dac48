/*
 * Form response holding a BigDecimal answer; parsing, mandatory and rule validation and group
 * error tracking are inherited from the base class.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;

import java.math.BigDecimal;

public class NumericStudyResponseFx extends AbstractStudyResponseFx<BigDecimal> implements StudyResponseFx<BigDecimal> {
    public NumericStudyResponseFx(QuestionFx questionFx, Response response) {
        super(questionFx, response);
    }
}
