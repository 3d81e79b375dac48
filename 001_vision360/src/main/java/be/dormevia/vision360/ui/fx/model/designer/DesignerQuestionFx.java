/*
 * Wraps a Question entity as a leaf of the designer tree, and keeps its JavaFX properties linked
 * to Question getters and QuestionDao update methods through bind. The formula is compiled in the
 * Groovy context reached through the group, the theme and the level above the theme. The formula's
 * compiled type, the question type and the parent group's type together decide groovyType, and
 * computeGroovyType recomputes it whenever any of the three changes. formulaError and
 * validationRulesError are bound to the compilation results, and their listeners call addError or
 * removeError when a message appears or disappears. Renaming the question moves its Groovy
 * variable from the old name to the new one.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.model.groovy.Vision360Gauge;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360Chart;
import be.dormevia.vision360.ui.fx.model.utils.ClassNodeConverter;
import be.dormevia.vision360.ui.fx.model.utils.GroovyCompilationException;
import be.dormevia.vision360.ui.fx.model.utils.GroovyCompiledFormula;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxDesignerContext;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import com.google.common.base.Strings;

import java.time.LocalDate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.NotImplementedException;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignerQuestionFx extends DesignElementFx<Question, QuestionDao> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerQuestionFx.class);
    private final SimpleStringProperty name = new SimpleStringProperty(this, "name");
    private final SimpleStringProperty displayName = new SimpleStringProperty(this, "displayName");
    private final SimpleObjectProperty<QuestionType> questionType = new SimpleObjectProperty<>(this, "questionType");
    private final SimpleStringProperty validationRules = new SimpleStringProperty(this, "validationRules");
    private final SimpleStringProperty validationRulesError = new SimpleStringProperty(this, "validationRulesError");
    private final SimpleStringProperty formula = new SimpleStringProperty(this, "formula");
    private final SimpleStringProperty applyStyleOnFormulaResult = new SimpleStringProperty(this, "applyStyleOnFormulaResult");
    private final SimpleObjectProperty<ClassNode> groovyType = new SimpleObjectProperty<>(this, "groovyType");
    private final SimpleStringProperty formulaError = new SimpleStringProperty(this, "formulaError");
    private final SimpleBooleanProperty mandatory = new SimpleBooleanProperty(this, "mandatory");
    private final SimpleStringProperty referenceDataSetUuid = new SimpleStringProperty(this, "referenceDataSetUuid");
    /**
     * One shared listener instance, so the same object can be attached to the compiled formula's
     * type and the parent group's type, and later detached from an old group in setParent.
     */
    private final ChangeListener groovyRecompilationListener = (v, old, newVal) -> {
        computeGroovyType();
    };

    /**
     * Built once in the constructor from the name and formula properties, so it follows later
     * edits of either.
     */
    private final GroovyCompiledFormula compiledFormula;
    /**
     * Assigned only through setParent, and read by computeGroovyType to find the group type.
     */
    private DesignerQuestionGroupFx parent;

    /**
     * Order matters here. setParent runs before the binds and before compiledFormula is assigned,
     * but questionType is still empty at that point, so computeGroovyType returns without touching
     * the unassigned formula.
     */
    public DesignerQuestionFx(DesignerQuestionGroupFx parent) {
        super(parent.getDesignerService(), parent.getDesignerService().getQuestionDao());
        // Tree label such as "Q1 - Age" for name "Q1" and displayName "Age", rebuilt when either
        // property changes.
        setTreeItemName(Bindings.createStringBinding(
                () -> String.format("%s - %s",
                        name.get(),
                        displayName.get()
                ),
                name,
                displayName
        ));
        setParent(parent);
        // Appending to the group's list is what places the question in the tree, so a new question
        // needs no extra registration step.
        parent.getChildrenSource().add(this);
        // Each bind pairs a property with a Question getter and a QuestionDao update method.
        // groovyType goes through getAndMapGroovyType so the stored value arrives as a ClassNode.
        bind(groovyType, DesignerQuestionFx::getAndMapGroovyType, QuestionDao::updateGroovyType);
        bind(questionType, Question::getQuestionType, QuestionDao::updateQuestionType);
        bind(formula, Question::getFormula, QuestionDao::updateFormula);
        bind(applyStyleOnFormulaResult, Question::getApplyStyleOnFormulaResult, QuestionDao::updateStyleOnFormulaResult);
        bind(name, Question::getName, QuestionDao::updateName);
        bind(displayName, Question::getDisplayName, QuestionDao::updateDisplayName);
        bind(validationRules, Question::getValidationRules, QuestionDao::updateValidationRule);
        bind(mandatory, Question::getMandatory, QuestionDao::updateMandatory);
        bind(referenceDataSetUuid, Question::getReferenceDataSetUuid, QuestionDao::updateReferenceDataSet);

        // Empty and null both count as no error, because the binding below returns "" when the
        // formula is fine. Going from "" to a message adds one error, and going back removes it. A
        // change from one message to another does neither, so the error stays counted once.
        formulaError.addListener((observableValue, previousVal, nextVal) -> {
            if (Strings.isNullOrEmpty(previousVal) && !Strings.isNullOrEmpty(nextVal)) {
                addError();
            } else if (!Strings.isNullOrEmpty(previousVal) && Strings.isNullOrEmpty(nextVal)) {
                removeError();
            }
        });

        // Only null is tested here because the validation binding returns null, never "", when
        // there is no error.
        validationRulesError.addListener((observableValue, previousVal, nextVal) -> {
            if (previousVal == null && nextVal != null) {
                addError();
            } else if (previousVal != null && nextVal == null) {
                removeError();
            }
        });

        compiledFormula = getGroovyContext().createCompiledFormula(name, formula);

        // The compilation error takes priority over the type checks. A null type skips the type
        // checks. For example, a gauge question whose formula compiles to BigDecimal gets the
        // Gauge message, and "" means no error.
        formulaError.bind(Bindings.createStringBinding(
                () -> {
                    GroovyCompilationException compileError = compiledFormula.getCompilationError();
                    if (compileError != null) {
                        return compileError.getMessage();
                    }

                    ClassNode classNode = compiledFormula.getType();

                    // For gauge questions, the formula type must be Vision360Gauge or a subclass
                    // of it, a class the formula defines included.
                    if (questionType.get() != null && questionType.get().isGauge() && classNode != null&& !classNode.isDerivedFrom(ClassHelper.make(Vision360Gauge.class))) {
                        return "Le type de retour est incompatible, ce devrait être un objet de type 'Gauge'";
                    }

                    // For chart questions, the formula type must be Vision360Chart or a subclass
                    // of it, a class the formula defines included.
                    if (questionType.get() != null && questionType.get().isChart() && classNode != null&& !classNode.isDerivedFrom(ClassHelper.make(Vision360Chart.class))) {
                        return "Le type de retour est incompatible, ce devrait être un objet de type 'Chart'";
                    }

                    return "";
                },
                compiledFormula.compilationErrorProperty(),
                compiledFormula.typeProperty(),
                questionType
        ));

        // The formulaError binding already reacts to questionType, but groovyType must be
        // recomputed separately.
        questionType.addListener((v, old, newVal) -> computeGroovyType());
        compiledFormula.typeProperty().addListener(groovyRecompilationListener);
        // Drops the variable under the old name and declares it under the new one, with the same
        // groovyType and compiled formula, so other formulas see the renamed question.
        name.addListener((observableValue, oldName, newName) -> {
            getGroovyContext().removeVariable(oldName);
            getGroovyContext().declareVariable(newName, groovyType, compiledFormula);
        });

        // A local variable, but the binding below captures it and so keeps it in use.
        GroovyCompiledFormula validationFormula = getGroovyContext().createValidationFormula(validationRules);

        // Yields null for question types that do not use validation, so their rules never raise an
        // error, whatever they contain.
        validationRulesError.bind(Bindings.createStringBinding(
                () -> {
                    if (questionType.get() != null && questionType.get().isUsingValidation()) {
                        GroovyCompilationException compilationError = validationFormula.getCompilationError();
                        return compilationError == null ? null : compilationError.getMessage();
                    }

                    return null;
                },
                validationFormula.compilationErrorProperty(),
                questionType
        ));
    }

    @Override
    public DesignerQuestionFx map(Question entity) {
        super.map(entity);
        return this;
    }

    /**
     * Leaves groovyType unchanged when there is no question type, or when a formula-based type has
     * no compiled type yet. For example, NUMERIC gives BigDecimal, and FORMULA gives the formula's
     * compiled type.
     */
    private void computeGroovyType() {
        if (questionType.get() == null) {
            return;
        }

        switch (questionType.get()) {

            case BOOLEAN:
                groovyType.set(combinedType(ClassHelper.Boolean_TYPE));
                break;
            case NUMERIC:
                groovyType.set(combinedType(ClassHelper.BigDecimal_TYPE));
                break;
            case DATEPICKER:
                groovyType.set(combinedType(ClassHelper.make(LocalDate.class)));
                break;
            case DROPDOWN:
            case SHORT_STRING:
            case LONG_STRING:
            case COMMENT:
                groovyType.set(combinedType(ClassHelper.STRING_TYPE));
                break;
            case FORMULA:
            case LINEAR_GAUGE:
            case FUEL_GAUGE:
            case LINEAR_CHART:
            case RADAR_CHART:
            case PIE_CHART:
            case SCRIPT:
                if (compiledFormula.getType() != null) {
                    groovyType.set(combinedType(compiledFormula.getType()));
                }
                break;
            default:
                // An unlisted type is only logged, and groovyType keeps its previous value.
                LOGGER.error("Unknown question type {}.  Please define the value type (if any)", questionType.get());
        }
    }

    /**
     * In a MULTI_VALUED group the value becomes an array, so NUMERIC yields BigDecimal[]. A null
     * component is returned unchanged.
     */
    private ClassNode combinedType(ClassNode componentType) {
        if (
                componentType != null &&
                        getParent().getQuestionGroupType().get() == QuestionGroupType.MULTI_VALUED
        ) {
            return componentType.makeArray();
        }
        return componentType;
    }

    /**
     * Needs the group, its theme and the theme's parent to be set, otherwise the chain fails.
     */
    private GroovyFxDesignerContext getGroovyContext() {
        return parent.getParent().getParent().getGroovyFxContext();
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        // On the first call from the constructor there is no old parent, so nothing is detached or
        // saved. On a move, the listener leaves the old group and the new group's id is stored.
        if (this.parent != null) {
            this.parent.getQuestionGroupType().removeListener(groovyRecompilationListener);
            getDesignerService().doUpdate(getDesignerService().getQuestionDao(), QuestionDao::updateQuestionGroup, getId().get(), parent.getId().get());
        }

        this.parent = (DesignerQuestionGroupFx) parent;
        this.parent.getQuestionGroupType().addListener(groovyRecompilationListener);
        // The new group may have a different group type, which changes whether the value is an
        // array.
        computeGroovyType();
    }

    @Override
    protected DesignerService.DaoUpdateFunction<QuestionDao, Number> getPositionDaoMethod() {
        return QuestionDao::updatePosition;
    }

    @Override
    public ObservableList<DesignElementFx> getChildren() {
        return FXCollections.emptyObservableList();
    }

    @Override
    public void createChild() {
        throw new NotImplementedException();
    }

    @Override
    public void delete() {
        super.delete();
        designerService.delete(this);
    }

    private static ClassNode getAndMapGroovyType(Question q) {
        // Converts the entity's stored groovy type to a ClassNode.
        return ClassNodeConverter.asGenericClassNode(q.getGroovyType());
    }

    @Override
    public String toString() {
        // Returns the raw name, which can be null before map.
        return name.get();
    }

    public SimpleStringProperty getName() {
        return name;
    }

    public SimpleStringProperty getDisplayName() {
        return displayName;
    }

    public SimpleObjectProperty<QuestionType> getQuestionType() {
        return questionType;
    }

    public SimpleStringProperty getValidationRules() {
        return validationRules;
    }

    public SimpleStringProperty getValidationRulesError() {
        return validationRulesError;
    }

    public SimpleStringProperty getFormula() {
        return formula;
    }

    public SimpleStringProperty getApplyStyleOnFormulaResult() {
        return applyStyleOnFormulaResult;
    }

    public SimpleObjectProperty<ClassNode> getGroovyType() {
        return groovyType;
    }

    public SimpleStringProperty getFormulaError() {
        return formulaError;
    }

    public SimpleBooleanProperty getMandatory() {
        return mandatory;
    }

    public SimpleStringProperty getReferenceDataSetUuid() {
        return referenceDataSetUuid;
    }

    public ChangeListener getGroovyRecompilationListener() {
        return groovyRecompilationListener;
    }

    public GroovyCompiledFormula getCompiledFormula() {
        return compiledFormula;
    }

    @Override
    public DesignerQuestionGroupFx getParent() {
        return parent;
    }
}
