/*
 * Type-independent view of a form response: its identity, observable value, save handler, study
 * and sequence number, question and validity, with setGroup naming the question group that
 * receives validity errors.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;

import java.util.function.Consumer;

import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public interface StudyResponseFx<T> {

    public Long getId();
    public void setId(long id);
    public void setUuid(String uuid);
    public ObservableValue<T> valueProperty();


    public Consumer<String> getSaveHandler();
    public long getStudyId();
    public int getSequenceNumber();
    public QuestionFx getQuestionFx();

    public boolean isValid();
    public ObservableBooleanValue validProperty();

    void setGroup(QuestionGroupFx questionGroupFx);
}
