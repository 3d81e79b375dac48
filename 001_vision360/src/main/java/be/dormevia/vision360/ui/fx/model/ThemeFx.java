/*
 * Wraps one theme of a study for the UI, holding its display name, editability, validity and the
 * question groups created for it. Validity is driven by an error counter that addError and
 * removeError adjust, so the theme stays invalid while any error is outstanding. StudyFx observes
 * this validity property to compute its own. Question groups are looked up or created by UUID
 * through getOrCreateGroup.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeFx extends RootFx {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeFx.class);
    private final String studyUuid;
    private final StudyTypeFx studyTypeFx;
    private final SimpleStringProperty displayName;
    private final SimpleBooleanProperty validity;
    private ObservableList<QuestionGroupFx> questionGroupFxes;
    private final SimpleBooleanProperty editable;

    /**
     * The number of outstanding errors. Validity is false exactly while this is above zero,
     * provided that addError and removeError calls are paired.
     */
    private int errorCounter = 0;

    public ThemeFx(Theme theme, String studyUuid, StudyTypeFx studyTypeFx) {
        super(theme.getId(), theme.getUuid());
        this.studyUuid = studyUuid;
        this.studyTypeFx = studyTypeFx;
        this.displayName = new SimpleStringProperty(theme.getDisplayName());
        this.validity = new SimpleBooleanProperty(true);
        this.editable = new SimpleBooleanProperty(true);
        this.questionGroupFxes = new SimpleListProperty<>(FXCollections.observableArrayList());
    }


    /**
     * Scans the existing groups by UUID and creates and appends a new group only when none
     * matches. Repeated calls for the same group therefore return the same instance.
     */
    public QuestionGroupFx getOrCreateGroup(QuestionGroup questionGroup) {
       return questionGroupFxes.stream()
               .filter(questionGroupFx -> questionGroupFx.getUuid().equals(questionGroup.getUuid()))
               .findFirst()
               .orElseGet(() -> {
                   var newGroup = new QuestionGroupFx(this, questionGroup);
                   questionGroupFxes.add(newGroup);
                   return newGroup;
               });
    }

    public boolean hasNothingToDisplay() {
        // A theme with no groups returns true, because allMatch on an empty stream is true.
        return questionGroupFxes.stream().allMatch(g -> g.hasNothingToDisplay());
    }

    public String getStudyUuid() {
        return studyUuid;
    }

    public String getDisplayName() {
        return displayName.get();
    }

    public SimpleStringProperty displayNameProperty() {
        return displayName;
    }

    public StudyTypeFx getStudyTypeFx() {
        return studyTypeFx;
    }

    public ObservableList<QuestionGroupFx> questionGroupFxesProperty() {
        return questionGroupFxes;
    }

    public boolean isValid() {
        return validity.get();
    }

    public SimpleBooleanProperty validityProperty() {
        return validity;
    }

    public boolean isEditable() {
        return editable.getValue();
    }

    public SimpleBooleanProperty editableProperty() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable.setValue(editable);
    }

    public GroovyFxRuntimeContext getGroovyContext() {
        return this.studyTypeFx.getGroovyRuntimeContext();
    }

    /**
     * Only the first error switches validity to false. Example: two addError calls take the
     * counter to 2. One removeError leaves 1, and the theme is still invalid. The second
     * removeError brings the counter to 0, and validity returns to true.
     */
    void addError() {
        if (this.errorCounter == 0) {
            this.validity.set(false);
        }
        this.errorCounter++;
        LOGGER.debug("Theme {} is invalid ({} times)", displayName.get(), this.errorCounter);
    }

    /**
     * Each call must follow a matching addError. Validity turns true only when the counter reaches
     * exactly zero.
     */
    void removeError() {
        this.errorCounter--;
        if (this.errorCounter == 0) {
            this.validity.set(true);
        }
        LOGGER.debug("Theme {} is invalid ({} times)", displayName.get(), this.errorCounter);
    }
}
