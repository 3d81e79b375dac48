/*
 * Text input for long string answers, capped at 1000 characters. A TextFormatter refuses any edit
 * past the cap, and a label shows the live count as "n/1000". setResponse binds the text both ways
 * to the response's string value. The save handler, which the base setResponse installs, sends the
 * whole text when the field loses focus while editable.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.StringStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component (input) for long String responses
 *
 */
public class LongStringResponseComponent extends ResponseComponent<StringStudyResponseFx, TextInputControl> {

    private final static Logger LOGGER = LoggerFactory.getLogger(LongStringResponseComponent.class);

    /**
     * One cap shared by the formatter and the counter label.
     */
    private final static int MAX_NUMBER_OF_CHAR = 1000;

    @FXML
    private Label inputCharNumber;

    public LongStringResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/long-string-response.fxml");
        // setting a TextFormatter to limit the number of char that can be input
        response.setTextFormatter(
                new TextFormatter<>(
                        change -> {
                            // Returning null rejects the change as a whole: with 990 characters
                            // present, pasting 20 more would give 1010, so the paste is dropped
                            // rather than cut down to 10.
                            return (change.getControlNewText().length() <= MAX_NUMBER_OF_CHAR) ? change : null;
                        }
                )
        );

        // Updating the CharNumber label
        inputCharNumber.textProperty().bind(Bindings.length(response.textProperty()).asString().concat("/" + MAX_NUMBER_OF_CHAR));
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        // This adds to the base disable binding, so a non-editable question makes the field both
        // disabled and read-only.
        response.editableProperty().bind(editableProperty());
    }

    @Override
    public StringStudyResponseFx getResponse() {
        return studyResponseFx.get() != null ? (StringStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {
        super.setResponse(studyResponseFx);
        // bindBidirectional first copies the response's value into the field, then keeps the two
        // in step both ways.
        response.textProperty().bindBidirectional(((StringStudyResponseFx) this.studyResponseFx.get()).valueProperty());
    }

    // Defining the saving handler
    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        // Saving happens only when focus is lost (newValue false) and the question is editable;
        // gaining focus does nothing.
        response.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (isEditable() && !newValue) {
                LOGGER.debug("Saving an update of the value for question {} : {}", getResponse().getQuestionFx().getQuestionTitle(), response.getText());
                saveHandler.accept(response.getText());
            }
        });

    }
}
