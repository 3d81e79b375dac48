package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;
import be.dormevia.vision360.ui.fx.model.form.AbstractStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Base for the input widgets of one response. It holds the shared valid and editable state and the
 * error styling.
 */
public abstract class ResponseComponent<T extends AbstractStudyResponseFx, U extends Node> extends Vision360PaneComponent {

    /**
     * The response is held weakly, so get() returns null once it has been collected, and
     * getResponse implementations check for that.
     */
    protected WeakReference<StudyResponseFx<?>> studyResponseFx;

    /**
     * Since the Response Component is supposed to be responsible for the validation of the input for the question,
     * the valid property is placed here, and needs to be set accordingly (notice how it is used to adapt the style of the response)
     */
    private final SimpleBooleanProperty valid = new SimpleBooleanProperty();

    /**
     * The editable property is used to control the editability of the response component
     */
    private final SimpleBooleanProperty editable = new SimpleBooleanProperty();

    /**
     * The response component
     */
    @FXML
    protected U response;

    /**
     * Registered in the constructor so that every validity change restyles the field, including
     * changes that arrive through the binding made in setResponse.
     */
    protected ResponseComponent() {

        // Switching the style of 'response' according to its valid state
        this.validProperty().addListener((observable, oldValue, newValue) -> setStyle(newValue));
    }

    @FXML
    public void initialize() {

        // response is null when the loaded view injects no node into it. Styling and disabling are
        // then skipped.
        if (response != null) {
            // Adapting the response to the editability of the associated question
            response.disableProperty().bind(Bindings.not(editableProperty()));
            // Adapting the style of the response according to its validity
            setStyle(validProperty().getValue());
        }
    }

    public abstract T getResponse();

    public void setResponse(StudyResponseFx<?> studyResponseFx) {
        // After this call editable and valid are bound, so setEditable and setValid throw until
        // they are unbound. Subclasses register their save handler from here.
        this.studyResponseFx = new WeakReference<>(studyResponseFx);
        // From the moment a response is set, we bind the editable property of the response component
        // to the editable property of the question
        this.editableProperty().bind(this.studyResponseFx.get().getQuestionFx().editableProperty());
        // The valid property of the response component is bound to the validProperty of the studyResponse
        this.validProperty().bind(this.studyResponseFx.get().validProperty());
        // Defining the saving handler
        saveHandler(studyResponseFx.getSaveHandler());
    }

    public abstract void saveHandler(Consumer<String> saveHandler);

    public boolean isValid() {
        return valid.get();
    }

    public SimpleBooleanProperty validProperty() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid.set(valid);
    }

    public boolean isEditable() {
        return editable.get();
    }

    public SimpleBooleanProperty editableProperty() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    /**
     * Adds the "error" style class when invalid and removes it when valid. Returns the argument
     * unchanged.
     */
    protected boolean setStyle(boolean valid) {

        if (response != null) {
            if (valid) {
                response.getStyleClass().remove("error");
            } else {
                response.getStyleClass().add("error");
            }
        }

        return valid;
    }

}
