/*
 * Tracks whether one question belongs to one study type, either chosen directly (selected) or
 * pulled in because a selected or pulled-in question's formula uses it (selectedByDefault). Once
 * registerAutoSelection has added the listeners, each change of either flag is written to a
 * StudyTypeContent row. When the question's overall status flips, the change is also pushed to the
 * selections of the variables its formula uses. Each selection keeps the set of selections whose
 * formulas use it and derives selectedByDefault from them, so status cascades along formula
 * chains. Calling setContent before registerAutoSelection loads a stored row without triggering
 * any write.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.StudyTypeContent;
import be.dormevia.vision360.ui.fx.dao.HelperDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeContentDao;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.SetChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyTypeQuestionSelectionFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(StudyTypeQuestionSelectionFx.class);

    private static final ObservableBooleanValue FALSE = new SimpleBooleanProperty(false);

    private final DesignerStudyTypeFx studyTypeFx;
    private final DesignerQuestionFx questionFx;
    /**
     * Id of the stored StudyTypeContent row, or null when none exists; updateDb uses it to choose
     * between insert, update and delete, and keeps it in step.
     */
    private Long contentId;
    private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty selectedByDefault = new SimpleBooleanProperty(false);
    private HelperDao helperDao;
    private StudyTypeContentDao studyTypeContentDao;
    private DesignerService designerService;
    
    /**
     * Set of the other {@link StudyTypeQuestionSelectionFx} that are using this element in their calculations
     */
    private final Set<StudyTypeQuestionSelectionFx> usedBy = new HashSet<>();

    public StudyTypeQuestionSelectionFx(DesignerStudyTypeFx studyTypeFx, DesignerQuestionFx questionFx) {
        LOGGER.debug("create StudyTypeQuestionSelectionFx {}.{}", 
                (studyTypeFx==null || studyTypeFx.getIdentifier()==null) ? null : studyTypeFx.getIdentifier().get(), 
                (questionFx==null || questionFx.getName()==null) ? null : questionFx.getName().get());
        this.studyTypeFx = studyTypeFx;
        this.questionFx = questionFx;
        designerService = questionFx.getDesignerService();
        studyTypeContentDao = designerService.getStudyTypeContentDao();
        helperDao = designerService.getHelperDao();
    }

    public void setContent(StudyTypeContent content) {
        contentId = content.getId();
        // A stored row is either explicit or implicit, so exactly one of the two flags ends up
        // true.
        selected.setValue(!content.isImmplicitSelection());
        selectedByDefault.setValue(content.isImmplicitSelection());
    }

    public void registerAutoSelection() {
        this.selected.addListener(this::selectedChanged);
        this.selectedByDefault.addListener(this::selectedByDefaultChanged);
        final SimpleSetProperty<String> usedVariables = questionFx.getCompiledFormula().usedVariablesProperty();
        // The set listener only reports later changes, so variables already present are registered
        // here. A variable that is no question of the catalog has no selection and is skipped.
        if (!usedVariables.isEmpty()) {
            usedVariables.stream().map(studyTypeFx::getQuestionSelection).filter(Objects::nonNull)
                    .forEach(s -> s.addUser(this));
        }
        // Later formula edits move this selection in or out of the user sets of the added or
        // removed variables, which recompute their implicit flag at once.
        usedVariables.addListener((SetChangeListener.Change<? extends String> setChange) -> {
            if (setChange.wasAdded()) {
                Optional.ofNullable(studyTypeFx.getQuestionSelection(setChange.getElementAdded()))
                        .ifPresent(s -> s.addUser(this));
            }
            if (setChange.wasRemoved()) {
                Optional.ofNullable(studyTypeFx.getQuestionSelection(setChange.getElementRemoved()))
                        .ifPresent(s -> s.removeUser(this));
            }
        });
        
    }

    private void updateDb() {
        boolean isSelected = selected.get();
        boolean isImplicitlyRequired = selectedByDefault.get();
        LOGGER.debug("StudyTypeContent {} must be updated in DB : selected={}, selectedByDefault={}", questionFx.getName().get(), isSelected, isImplicitlyRequired);
        // Worked cases: selected=false, selectedByDefault=true and no id inserts a row with
        // implicit selection true; selected=true gives implicit false whether the row is new or
        // updated; both false with an id deletes the row and clears the id, so a later selection
        // inserts a fresh one.
        if (isSelected || isImplicitlyRequired) {
            if (contentId == null) { // does'nt exists in DB => create it
                StudyTypeContent studyTypeContent = new StudyTypeContent();
                studyTypeContent.setStudyType(helperDao.getStudyTypeReference(studyTypeFx.getId().get()));
                studyTypeContent.setQuestionName(questionFx.getName().get());
                studyTypeContent.setImmplicitSelection(!isSelected); // at this point we know that selected or selectedByDefault are true. If selected is true the immplicit must be false.
                StudyTypeContent save = designerService.doSave(studyTypeContentDao, studyTypeContent);
                this.contentId = save.getId();
            } else { // exists in DB => do update
                LOGGER.debug("Update the db field implicitely selected {}", !isSelected);
                designerService.doUpdate(studyTypeContentDao, StudyTypeContentDao::updateImplicitSelection, contentId, !isSelected);
            }
        } else {
            if (contentId != null) { // exists in DB => remove it
                designerService.doDelete(studyTypeContentDao, contentId);
                contentId = null;
            } else {
                LOGGER.debug("No need to remove the StudyTypeContent because it doesn't exists");
            }
        }
    }

    /**
     * Add a {@link StudyTypeQuestionSelectionFx} to the set of the ones that are 
     * using this
     * @param user another
     */
    void addUser(StudyTypeQuestionSelectionFx user) {
        // A duplicate user is ignored by the set, but the flag is still recomputed.
        usedBy.add(user);
        computeSelectedByDefault();
    }

    void removeUser(StudyTypeQuestionSelectionFx user) {
        usedBy.remove(user);
        computeSelectedByDefault();
    }

    void computeSelectedByDefault() {
        // With no users the result is false; a property set to its current value fires no change
        // listener, so recomputing an unchanged flag writes nothing.
        selectedByDefault.setValue(usedBy.stream().anyMatch(u -> u.isSelected() || u.isSelectedByDefault()));
    }

    private void selectedChanged(Object o, Boolean oldVal, Boolean newVal) {
        // The row is written on every change, but dependents only hear about it when the implicit
        // flag is false, because otherwise the question stays included either way: selected going
        // true while selectedByDefault is already true changes nothing downstream.
        updateDb();
        // if selectedByDefault Value don't change, nothing to do
        if (selectedByDefault.get() == false) {
            selectionStatusChanged(newVal);
        }
    }

    private void selectedByDefaultChanged(Object o, Boolean oldVal, Boolean newVal) {
        // Mirrored reasoning: while selected is true, a change of the implicit flag leaves the
        // question included, so only the row is updated.
        updateDb();
        // if Selected Value don't change, nothing to do
        if (selected.get() == false) {
            selectionStatusChanged(newVal);
        }
    }

    private void selectionStatusChanged(Boolean newVal) {
        // Get the "StudyTypeQuestionSelectionFx"s from "Calculations" which are used by the calculated element
        final Stream<StudyTypeQuestionSelectionFx> deps = questionFx.getCompiledFormula().usedVariablesProperty().getValue().stream()
                .map(depName -> studyTypeFx.getQuestionSelection(depName)).filter(Objects::nonNull);

        // Selecting sets each dependency's implicit flag directly, which fires its own listener
        // and cascades further; deselecting makes each dependency recompute from all its users,
        // since another user may still need it. Example: C uses B and B uses A; selecting C marks
        // B then A, and deselecting C clears B and then A unless something else uses them.
        if (newVal) {
            // Set them as "selected by Default"
            deps.forEach(s -> s.selectedByDefault.set(Boolean.TRUE));
        } else {
            deps.forEach(StudyTypeQuestionSelectionFx::computeSelectedByDefault);
        }
    }
    
    public boolean isSelected() {
        return this.selected.get();
    }

    public SimpleBooleanProperty selectedProperty() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public boolean isSelectedByDefault() {
        return this.selectedByDefault.get();
    }

    public SimpleBooleanProperty selectedByDefaultProperty() {
        return this.selectedByDefault;
    }

    public void setSelectedByDefault(boolean isSelectedByDefault) {
        this.selectedByDefault.set(isSelectedByDefault);
    }

    public DesignerQuestionFx getQuestion() {
        return questionFx;
    }

    public DesignerCatalogFx getCatalogue() {
        return studyTypeFx.getCatalogue();
    }
}
