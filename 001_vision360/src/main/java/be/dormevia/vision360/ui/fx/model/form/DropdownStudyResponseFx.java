/*
 * Form response for a dropdown question, holding the chosen entry as a String; all behaviour comes
 * from the base class.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;

public class DropdownStudyResponseFx extends AbstractStudyResponseFx<String> implements StudyResponseFx<String> {
    public DropdownStudyResponseFx(QuestionFx questionFx, Response response) {
        super(questionFx, response);
    }
}
