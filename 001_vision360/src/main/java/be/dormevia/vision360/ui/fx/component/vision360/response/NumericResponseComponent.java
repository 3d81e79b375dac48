/*
 * Numeric input built on a NumericTextField whose text is bound both ways to the numeric
 * response's value through FrenchDecimalConvertor. The field's own validity is pushed onto the
 * response on each change. On losing focus the text is saved only if it validates, the question is
 * editable and the text is not null.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.component.vision360.question.NumericTextField;
import be.dormevia.vision360.ui.fx.model.form.NumericStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.utils.FrenchDecimalConvertor;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component (input) for numeric responses
 *
 */
public class NumericResponseComponent extends ResponseComponent<NumericStudyResponseFx, NumericTextField> {

    private final static Logger LOGGER = LoggerFactory.getLogger(NumericResponseComponent.class);

    public NumericResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/numeric-response.fxml");

    }

    @Override
    public NumericStudyResponseFx getResponse() {
        return studyResponseFx.get() != null ? (NumericStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {

        super.setResponse(studyResponseFx);

        // The converter turns the field text into the response value and back, so the two sides
        // can hold different types.
        response.textProperty().bindBidirectional(((NumericStudyResponseFx) this.studyResponseFx.get()).valueProperty(), new FrenchDecimalConvertor());
        // WARN : the validity is set on the NumericStudyResponseFx (and not on the StudyResponseFx)
        response.validProperty().addListener((observable, oldValue, newValue) -> {
            LOGGER.info("Switching the validity from {} to {}", oldValue, newValue);
            getResponse().setValidity(newValue);
        });
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        response.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Because validate() comes first, it is called on every focus change, gained or lost,
            // before the other conditions are checked.
            if (response.validate() && isEditable() && !newValue && response.getText() != null) {
                LOGGER.debug("Saving an update of the value for question {} : {}", getResponse().getQuestionFx().getQuestionTitle(), response.getText());
                saveHandler.accept(response.getText());
            }
        });
    }
}
