/*
 * Holds one question of a question group for the UI. The constructor copies the question's fields,
 * builds a sorted list of its reference data choices, ties its editable flag to the group's, and
 * declares the question's name as a typed variable in the Groovy runtime context reached through
 * the group and its theme. QuestionGroupFx.addResponse later attaches response values to that same
 * name through getGroovyRuntimeContext. Equality combines the RootFx identity with the question
 * name.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.ReferenceData;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.model.utils.ClassNodeConverter;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

public class QuestionFx extends RootFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionFx.class);

    private final QuestionGroupFx questionGroupFx;
    private final List<ReferenceDataFx> referenceDataFxList;
    private final QuestionType questionType;
    private final String name;
    private final String validationRules;
    private final Integer position;
    private final String questionTitle;
    private final String formula;
    private final String styleOnFormulaResult;
    private final SimpleBooleanProperty editable;
    private boolean mandatory;

    /**
     * dataSet may be null, which leaves the choice list empty; a set whose reference data
     * collection is null is treated as empty too.
     */
    public QuestionFx(QuestionGroupFx questionGroupFx, Question question, @Nullable ReferenceDataSet dataSet) {
        super(question.getId(), question.getUuid());
        this.questionGroupFx = questionGroupFx;
        this.referenceDataFxList = new ArrayList<>();
        if (dataSet != null) {
            for (ReferenceData referenceData : CollectionUtils.emptyIfNull(dataSet.getReferenceData())) {
                this.referenceDataFxList.add(new ReferenceDataFx(referenceData));
            }
            // Sorted by display name with null names first, so "b", null, "a" become null, "a",
            // "b".
            this.referenceDataFxList.sort(Comparator.comparing(ReferenceDataFx::getDisplayName, Comparator.nullsFirst(Comparator.naturalOrder())));
        }

        this.questionType = question.getQuestionType();
        this.name = question.getName();
        this.validationRules = question.getValidationRules();
        this.questionTitle = question.getDisplayName();
        this.position = question.getPosition();
        this.mandatory = question.getMandatory();
        this.formula = question.getFormula();
        this.styleOnFormulaResult = question.getApplyStyleOnFormulaResult();
        this.editable = new SimpleBooleanProperty(questionGroupFx.isEditable());
        // Bound one-way, so the question follows the group's editable flag, including after
        // QuestionGroupFx.setEditable changes it; this class offers no way to unbind it.
        this.editable.bind(questionGroupFx.editableProperty());
        String groovyType = question.getGroovyType();
        // Declared during construction, so the name and its Groovy type are known to the scripting
        // context before any response value is attached to it.
        this.getGroovyRuntimeContext().declareVariable(question.getName(), ClassNodeConverter.asGenericClassNode(groovyType));
    }

    public QuestionGroupFx getQuestionGroupFx() {
        return questionGroupFx;
    }

    public QuestionType getQuestionType() {
        return this.questionType;
    }

    public String getName() {
        return this.name;
    }

    public String getValidationRules() {
        return validationRules;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public Integer getPosition() {
        return position;
    }

    public boolean isEditable() {
        return editable.getValue();
    }

    public SimpleBooleanProperty editableProperty() {
        return editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public GroovyFxRuntimeContext getGroovyRuntimeContext() {
        return questionGroupFx.getGroovyContext();
    }

    /**
     * Two questions are equal only if they are of the same class, equal under the RootFx rules and
     * have equal names; hashCode mixes the same two parts, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        QuestionFx that = (QuestionFx) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this question's
     * choices.
     */
    public List<ReferenceDataFx> getReferenceDataFxList() {
        return referenceDataFxList;
    }

    public String getFormula() {
        return formula;
    }

    public String getStyleOnFormulaResult() {
        return styleOnFormulaResult;
    }
}
