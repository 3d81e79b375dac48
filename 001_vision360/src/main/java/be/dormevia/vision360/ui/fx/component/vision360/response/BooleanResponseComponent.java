/*
 * Shows a yes/no study answer as a check box whose selected state is tied both ways to the answer
 * model's value, so ticking the box updates the model and a model change updates the box. The save
 * listener reads the question title through getResponse, so setResponse has to run before the
 * listener added by saveHandler fires.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.BooleanStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanResponseComponent extends ResponseComponent<BooleanStudyResponseFx, CheckBox> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BooleanResponseComponent.class);

    public BooleanResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/boolean-response.fxml");
    }

    @Override
    public BooleanStudyResponseFx getResponse() {
        // Returns null when no answer is set. The cast assumes setResponse was given a boolean
        // answer.
        return studyResponseFx.get() != null ? (BooleanStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> response) {
        super.setResponse(response);
        // The check box first takes the model's current value, and every later change on either
        // side is copied to the other.
        this.response.selectedProperty().bindBidirectional(((BooleanStudyResponseFx) studyResponseFx.get()).valueProperty());
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        response.selectedProperty().addListener((observable, oldValue, newValue) -> {
            LOGGER.debug("Saving an update of the value for question {} : {}", getResponse().getQuestionFx().getQuestionTitle(), response.isSelected());
            // The handler receives "true" or "false" from String.valueOf. It runs on every change
            // of the box, including changes pushed from the model through the binding.
            saveHandler.accept(String.valueOf(response.isSelected()));
        });
    }

    public BooleanProperty valueProperty() {
        return response.selectedProperty();
    }
}
