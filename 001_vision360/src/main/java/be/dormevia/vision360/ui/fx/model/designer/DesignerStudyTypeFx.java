/*
 * Wraps a StudyType under a catalog, and keeps, for each question name, a
 * StudyTypeQuestionSelectionFx holding that question's stored content for this study type. map
 * creates a selection for every catalog question, attaches the stored contents whose question is
 * known, and then registers auto-selection on all selections in a separate pass.
 * getQuestionSelection covers questions added after map.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.StudyTypeContent;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignerStudyTypeFx extends DesignElementFx<StudyType, StudyTypeDao> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerStudyTypeFx.class);
    private final SimpleStringProperty identifier = new SimpleStringProperty(this, "identifier");
    private final DesignerCatalogFx catalogFx;
    /**
     * Keyed by question name. computeIfAbsent in map keeps any selection that already exists if
     * map runs again.
     */
    private Map<String, StudyTypeQuestionSelectionFx> questionSelection = new ConcurrentHashMap<>();

    public DesignerStudyTypeFx(DesignerCatalogFx catalog) {
        super(catalog.getDesignerService(), catalog.getDesignerService().getStudyTypeDao());
        setTreeItemName(identifier);
        catalogFx = catalog;
        catalog.getStudyTypes().add(this);

        bind(identifier, StudyType::getIdentifier, StudyTypeDao::updateIdentifier);
    }

    @Override
    public DesignerStudyTypeFx map(StudyType studyType) {
        super.map(studyType);

        // Every catalog question gets a selection before any content is applied, so contents can
        // be attached to the entries in the loop below.
        catalogFx.getAllQuestions().forEach(q -> questionSelection.computeIfAbsent(q.getName().get(), (n) -> new StudyTypeQuestionSelectionFx(this, q)));

        for (StudyTypeContent content : studyType.getContents()) {
            String questionName = content.getQuestionName();
            DesignerQuestionFx question = catalogFx.getQuestion(questionName);
            // Content that names a question unknown to the catalog is logged and dropped, so it
            // reaches no selection.
            if (question != null) {
                questionSelection.get(questionName).setContent(content);
            } else {
                LOGGER.warn("Question with name {} is referenced in study type {} but is unknown in current catalog", questionName, studyType.getIdentifier());
            }
        }

        // Runs only after every selection exists and holds its stored content.
        questionSelection.values().forEach(s -> s.registerAutoSelection());

        return this;
    }

    /**
     * Lazily builds a selection for a question added after map. An unknown name returns null and
     * caches nothing, so a later call tries again. Auto-selection is registered once the selection
     * is stored, because it asks for the selections of the variables the formula uses.
     */
    public StudyTypeQuestionSelectionFx getQuestionSelection(String name) {
        StudyTypeQuestionSelectionFx selection = questionSelection.get(name);
        if (selection == null) {
            DesignerQuestionFx question = catalogFx.getQuestion(name);
            if (question == null) {
                LOGGER.error("{} question doesn't exists", name);
                return null;
            }

            selection = new StudyTypeQuestionSelectionFx(this, question);
            questionSelection.put(name, selection);
            selection.registerAutoSelection();
        }
        return selection;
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

    @Override
    public ObservableList getBrothers() {
        return getParent().getStudyTypes();
    }

    @Override
    public DesignerCatalogFx getParent() {
        return catalogFx;
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        // Study types cannot change catalog, and catalogFx is final.
        throw new UnsupportedOperationException();
    }

    @Override
    protected DesignerService.DaoUpdateFunction<StudyTypeDao, Number> getPositionDaoMethod() {
        return null;
    }

    public SimpleStringProperty getIdentifier() {
        return identifier;
    }

    public DesignerCatalogFx getCatalogFx() {
        return catalogFx;
    }

    /**
     * Returns the live map, so changes made through it affect this study type.
     */
    public Map<String, StudyTypeQuestionSelectionFx> getQuestionSelection() {
        return questionSelection;
    }
}
