/*
 * Contract for a response editor typed by its value type: a typed study response, an Object save
 * callback, and validity and value exposed as JavaFX properties.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

public interface ResponseComponentInterface<T> {

    StudyResponseFx<T> getResponse();

    void setResponse(StudyResponseFx<T> studyResponseFx);

    void saveHandler(Consumer<Object> saveHandler);

    SimpleBooleanProperty validProperty();

    Property valueProperty();

}
