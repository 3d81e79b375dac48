/*
 * Wraps a QuestionGroup as a designer tree element under a theme, with its questions as children.
 * Creating a group adds it to the theme's list. map then builds one DesignerQuestionFx per
 * question of the entity, in position order; each one appends itself through getChildrenSource,
 * and the list is sorted once at the end. Questions watch questionGroupType to decide whether
 * their values are arrays.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignerQuestionGroupFx extends DesignElementFx<QuestionGroup, QuestionGroupDao> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerQuestionGroupFx.class);
    private final SimpleStringProperty displayName = new SimpleStringProperty(this, "displayName");
    private final SimpleObjectProperty<QuestionGroupType> questionGroupType = new SimpleObjectProperty<>(this, "questionGroupType");
    /**
     * Filled only by DesignerQuestionFx constructors through getChildrenSource.
     */
    private final SimpleListProperty<DesignerQuestionFx> questions = new SimpleListProperty<>(FXCollections.observableArrayList());
    private final SimpleIntegerProperty colCount = new SimpleIntegerProperty(this, "colCount");
    private DesignerThemeFx theme;

    public DesignerQuestionGroupFx(DesignerThemeFx theme) {
        super(theme.getDesignerService(), theme.getDesignerService().getQuestionGroupeDao());
        setTreeItemName(displayName);
        // theme is assigned directly rather than through setParent, so building a group never
        // writes a theme change to the DAO.
        this.theme = theme;
        theme.getQuestionGroupFxes().add(this);
        bind(displayName, QuestionGroup::getDisplayName, QuestionGroupDao::updateDisplayName);
        bind(questionGroupType, QuestionGroup::getQuestionGroupType, QuestionGroupDao::updateQuestionGroupType);
        bind(colCount, QuestionGroup::getColumnCount, QuestionGroupDao::updateQuestionGroupColumnCount);
    }

    @Override
    public DesignerQuestionGroupFx map(QuestionGroup entity) {
        super.map(entity);

        entity.getQuestions().stream()
                .sorted(POSITION_COMPARATOR)
                .forEachOrdered(q -> new DesignerQuestionFx(this).map(q));

        // Re-sorts the wrapped questions by their own positions once every child is in the list.
        FXCollections.sort(questions, POSTION_FX_COMPARATOR);
        return this;
    }

    @Override
    public ObservableList<DesignElementFx> getChildren() {
        // Raw cast that returns the same typed list as ObservableList<DesignElementFx>, not a
        // copy.
        return (ObservableList) questions;
    }

    public ObservableList getChildrenSource() {
        return questions;
    }

    @Override
    public void createChild() {
        // New question named "Question", placed at the next free position among this group's
        // questions.
        designerService.createQuestion(this, "Question", getPosition().get(), getNextPositionAvailableInList(getQuestions()));
    }

    @Override
    public void delete() {
        super.delete();
        designerService.delete(this);
    }

    @Override
    public DesignerThemeFx getParent() {
        return theme;
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        // Stores the new theme id only on a move, when a theme is already set.
        if (theme != null) {
            getDesignerService().doUpdate(getDesignerService().getQuestionGroupeDao(), QuestionGroupDao::updateTheme, getId().get(), parent.getId().get());
        }
        theme = (DesignerThemeFx) parent;
    }

    @Override
    protected DesignerService.DaoUpdateFunction<QuestionGroupDao, Number> getPositionDaoMethod() {
        return QuestionGroupDao::updatePosition;
    }

    public SimpleStringProperty getDisplayName() {
        return displayName;
    }

    public SimpleObjectProperty<QuestionGroupType> getQuestionGroupType() {
        return questionGroupType;
    }

    public SimpleListProperty<DesignerQuestionFx> getQuestions() {
        return questions;
    }

    public SimpleIntegerProperty getColCount() {
        return colCount;
    }

    public DesignerThemeFx getTheme() {
        return theme;
    }
}
