/*
 * Models a question group inside a theme: it holds its questions, stores study responses per
 * sequence number and keeps the theme informed of whether the group has errors. addResponse and
 * removeResponses keep the response map and the Groovy runtime context in step, registering each
 * non-formula response value under its question name, as an array element per row for multi-valued
 * groups. Error tracking is a counter whose first increment and final decrement are forwarded to
 * the theme, so the theme counts one error per invalid group.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionGroupFx extends RootFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionGroupFx.class);

    private final ReadOnlyStringProperty name;
    private final SimpleBooleanProperty editable;
    private final ReadOnlyListProperty<QuestionFx> studyQuestions;

    /**
     * Key is the sequence number, and the value holds the responses added for it in insertion
     * order; getLinearResponses reads key 1.
     */
    private final ObservableMap<Integer, List<StudyResponseFx<?>>> responseMap;

    private final QuestionGroupType questionGroupType;
    private final ThemeFx themeFx;
    private final Integer position;
    private final int columnCount;
    /**
     * Number of addError calls not yet matched by removeError.
     */
    private int errorCounter = 0;

    public QuestionGroupFx(ThemeFx themeFx, QuestionGroup questionGroup) {
        super(questionGroup.getId(), questionGroup.getUuid());
        this.themeFx = themeFx;
        this.name = new ReadOnlyStringWrapper(questionGroup.getDisplayName());
        this.position = questionGroup.getPosition();
        // A null column count from the entity becomes 0.
        this.columnCount = questionGroup.getColumnCount() != null ? questionGroup.getColumnCount() : 0;
        this.editable = new SimpleBooleanProperty(themeFx.isEditable());
        // One-way binding: the theme drives this value until setEditable is called.
        this.editable.bind(themeFx.editableProperty());
        this.questionGroupType = questionGroup.getQuestionGroupType();
        this.studyQuestions = new SimpleListProperty<>(FXCollections.observableArrayList());
        this.responseMap = FXCollections.observableMap(new HashMap<>());
    }

    /**
     * Also true for a group with no questions, because allMatch on an empty stream returns true.
     */
    public boolean hasNothingToDisplay() {
        return this.studyQuestions.stream().allMatch(q -> q.getQuestionType() == QuestionType.SCRIPT);
    }

    public ThemeFx getThemeFx() {
        return themeFx;
    }

    public String getName() {
        return name.get();
    }

    public ReadOnlyStringProperty nameProperty() {
        return name;
    }

    public ObservableList<QuestionFx> getStudyQuestions() {
        return studyQuestions.get();
    }

    public ReadOnlyListProperty<QuestionFx> studyQuestionsProperty() {
        return studyQuestions;
    }

    public Integer getPosition() {
        return position;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public QuestionGroupType getQuestionGroupType() {
        return questionGroupType;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isEditable() {
        return editable.getValue();
    }

    public SimpleBooleanProperty editableProperty() {
        return editable;
    }

    public void setEditable(boolean editable) {
        // Unbinding first is required, because setting a bound JavaFX property throws; it also
        // stops the theme from overwriting the value later.
        this.editable.unbind();
        this.editable.set(editable);
    }

    public GroovyFxRuntimeContext getGroovyContext() {
        return this.themeFx.getGroovyContext();
    }

    /**
     * The response is linked back to this group, then appended to the list for sequenceNb, which
     * is created on first use.
     */
    public void addResponse(int zeroBasedRow, int sequenceNb, StudyResponseFx<?> response) {
        response.setGroup(this);
        List<StudyResponseFx<?>> responses = responseMap.get(sequenceNb);
        if (responses == null) {
            responses = new ArrayList<>();
            responses.add(response);
            this.responseMap.put(sequenceNb, responses);
        } else {
            responses.add(response);
        }

        if (!(response instanceof FormulaStudyResponseFx)) { //formula study response is excluded from scripting
            // Multi-valued groups expose each question as an indexed variable with zeroBasedRow as
            // the index, so scripts see one value per row; other groups bind a single variable per
            // question.
            if (this.getQuestionGroupType() == QuestionGroupType.MULTI_VALUED) {
                response.getQuestionFx().getGroovyRuntimeContext().addArrayVariable(
                        response.getQuestionFx().getName(),
                        zeroBasedRow,
                        response.valueProperty()
                );
            } else {
                response.getQuestionFx().getGroovyRuntimeContext().addVariable(
                        response.getQuestionFx().getName(),
                        response.valueProperty()
                );
            }
        }

    }

    /**
     * Removes the whole list for sequenceNb and deletes each response's element at rowZeroBase
     * from the scripting array. Responses that were invalid also release their error count, so the
     * theme's error status stays consistent.
     */
    public void removeResponses(int rowZeroBase, int sequenceNb) {
        List<StudyResponseFx<?>> removed = responseMap.remove(sequenceNb);
        removed.forEach(r -> {
                    r.getQuestionFx().getGroovyRuntimeContext().removeArrayElement(
                            r.getQuestionFx().getName(), rowZeroBase);
                    if (!r.isValid()) {
                        removeError();
                    }
                }
        );
    }

    /**
     * Returns the responses stored under sequence number 1, or an empty list when none were added.
     */
    public List<StudyResponseFx<?>> getLinearResponses() {
        return ListUtils.emptyIfNull(this.responseMap.get(1));
    }

    public ObservableMap<Integer, List<StudyResponseFx<?>>> getResponseMap() {
        return this.responseMap;
    }

    /**
     * Three addError calls notify the theme only once, on the first, and leave the counter at 3.
     */
    public void addError() {
        if (errorCounter == 0)
            themeFx.addError();
        errorCounter++;
        LOGGER.debug("Error added : Group {} is invalid ({} times)", name.get(), errorCounter);
    }

    /**
     * The theme is told only when the counter drops back to 0, e.g. on the third removeError after
     * the three calls above.
     */
    public void removeError() {
        errorCounter--;
        if (errorCounter == 0)
            themeFx.removeError();
        LOGGER.debug("Error removed : Group {} is invalid ({} times)", name.get(), errorCounter);
    }
}
