/*
 * Base of the form's response models: it holds one typed value parsed from a stored Response
 * together with the study id, sequence number and question, and combines any number of validators
 * into one validity expression. Validity transitions are forwarded to the owning question group as
 * addError and removeError calls. The constructor adds a presence check for mandatory questions
 * and a Groovy rule check when the question has rules, then parses the stored value. Since the
 * group is set only later through setGroup, that method accounts once for a response that is
 * already invalid.
 */
package be.dormevia.vision360.ui.fx.model.form;

import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.RootFx;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;

import com.google.common.base.Strings;

import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStudyResponseFx<T> extends RootFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStudyResponseFx.class);
    private final SimpleObjectProperty<T> value = new SimpleObjectProperty<>(null);
    private final long studyId;
    private final QuestionFx questionFx;
    private final int sequenceNumber;
    private BooleanExpression valid;
    private Consumer<String> saveHandler;
    private QuestionGroupFx questionGroupFx;
    /**
     * Moved from one combined expression to the next as validators are added, so each validity
     * transition reaches the group once.
     */
    private final ChangeListener<Boolean> validationPropagationListener;

    protected AbstractStudyResponseFx(QuestionFx questionFx, Response response) {
        super(response.getId(), response.getUuid());
        this.sequenceNumber = response.getSequenceNumber();
        this.studyId = response.getStudy().getId();
        this.questionFx = questionFx;
        validationPropagationListener = (ObservableValue<? extends Boolean> observable, Boolean oldV, Boolean newV) -> {
            if (questionGroupFx == null) {
                LOGGER.debug("questionGroupFx is not yet set");
            } else if (oldV && !newV) {
                questionGroupFx.addError();
            } else if (!oldV && newV) {
                questionGroupFx.removeError();
            } else {
                // control that we don't have an unexpected scenario
                LOGGER.warn("Unexpected validity change notification {} : {}->{}", questionFx.getName(), oldV, newV);
            }
        };

        if (questionFx.getQuestionType().mayBeMandatory() && questionFx.isMandatory()) {
            addValidation(Bindings.createBooleanBinding(
                    () -> {
                        T val = value.getValue();
                        // Strings count as present only when non-empty, so an empty text fails
                        // this check, while other types need only be non-null.
                        return val instanceof String ? !Strings.isNullOrEmpty((String) val) : val != null;
                    },
                    value),
                    "presence");
        }
        if (questionFx.getQuestionType().isUsingValidation() && !Strings.isNullOrEmpty(questionFx.getValidationRules())) {
            final GroovyFxRuntimeContext groovyContext = questionFx.getGroovyRuntimeContext();
            addValidation(groovyContext.addValidation(questionFx.getValidationRules()).isValidResult(), "validationRule");
        }
        // The value is parsed after the validators exist, so they observe it from the start; the
        // group is still null here, so any resulting validity change only logs.
        value.set(questionFx.getQuestionType().parseResponseValue(response.getValue()));
    }

    protected void addValidation(BooleanExpression validation, String debugInfo) {
        if (LOGGER.isDebugEnabled()) {
            validation.addListener((observable, oldV, newV) -> {
                LOGGER.debug("{}#{} validity changed from {} to {}", questionFx.getName(), debugInfo, oldV, newV);
            });
        }
        if (valid == null) {
            valid = validation;
        } else {
            // first remove listener
            valid.removeListener(validationPropagationListener);
            // Combining with and keeps earlier validators, so the response is valid only while
            // every one of them holds.
            valid = valid.and(validation);
        }
        valid.addListener(validationPropagationListener);
    }

    public void setSaveHandler(Consumer<String> saveHandler) {
        this.saveHandler = saveHandler;
    }

    public Consumer<String> getSaveHandler() {
        return saveHandler;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ObjectProperty<T> valueProperty() {
        return value;
    }

    public QuestionFx getQuestionFx() {
        return questionFx;
    }

    public long getStudyId() {
        return studyId;
    }

    public boolean isValid() {
        return validProperty().get();
    }

    public void setValidity(boolean valid) {
        if (!valid) {
            // Uses the group directly, so setGroup must have been called first.
            questionGroupFx.addError();
        } else {
            questionGroupFx.removeError();
        }
    }

    public ObservableBooleanValue validProperty() {
        // Without any validator the response is valid through a constant true property, which any
        // validator added later is combined with.
        if (valid == null) {
            valid = new SimpleBooleanProperty(true);
            valid.addListener(validationPropagationListener);
        }
        return valid;
    }

    public void setGroup(QuestionGroupFx questionGroupFx) {
        this.questionGroupFx = questionGroupFx;
        // set validity according to already registered validators
        if (!validProperty().get()) {
            questionGroupFx.addError();
        }
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
