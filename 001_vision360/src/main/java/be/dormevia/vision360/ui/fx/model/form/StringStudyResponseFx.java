/*
 * Form response holding a String answer, where a mandatory question's inherited presence check
 * treats an empty string as missing.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;

public class StringStudyResponseFx extends AbstractStudyResponseFx<String> implements StudyResponseFx<String> {
    public StringStudyResponseFx(QuestionFx questionFx, Response response) {
        super(questionFx, response);
    }
}
