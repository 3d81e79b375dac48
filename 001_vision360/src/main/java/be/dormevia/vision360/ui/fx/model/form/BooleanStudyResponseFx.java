/*
 * Form response holding a Boolean answer; value parsing, validation and group error tracking all
 * come from the shared base class.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;

public class BooleanStudyResponseFx extends AbstractStudyResponseFx<Boolean> implements StudyResponseFx<Boolean> {
    public BooleanStudyResponseFx(QuestionFx questionFx, Response response) {
        super(questionFx, response);
    }
}
