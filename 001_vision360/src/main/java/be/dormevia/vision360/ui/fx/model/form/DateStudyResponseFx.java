/*
 * Form response holding a LocalDate answer; parsing of the stored value, validation and group
 * error reporting are inherited unchanged.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;

import java.time.LocalDate;

public class DateStudyResponseFx extends AbstractStudyResponseFx<LocalDate> implements StudyResponseFx<LocalDate> {
    public DateStudyResponseFx(QuestionFx questionFx, Response response) {
        super(questionFx, response);
    }
}
