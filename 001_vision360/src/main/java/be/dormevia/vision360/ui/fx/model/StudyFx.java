/*
 * Wraps a study entity as JavaFX state for the UI. Fixed fields are copied once, while sync
 * status, study type, validity and editability are held as observable properties. Themes enter an
 * observable list through addTheme. A listener on that list recomputes the study validity from
 * each theme's own validity flag, so changes in any theme's validity flow up to the study.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;

import java.time.LocalDate;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyFx extends RootFx {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyFx.class);

    private final LocalDate creationDate;
    private final long technicalVersion;
    private final long versionOnServer;
    private final long minimalCatalogVersion;
    private final FarmFx farmFx;
    private StudyStatus status;
    private final UserFx author;
    /**
     * Starts true and then tracks whether every theme in the list is valid, as maintained by the
     * themes listener.
     */
    private final SimpleBooleanProperty validity;
    private final SimpleBooleanProperty editable;
    private final SimpleObjectProperty<StudyTypeFx> studyType;
    private final SimpleObjectProperty<StudySyncStatus> syncStatus;
    private final ObservableList<ThemeFx> themes;

    public StudyFx(Study study, UserFx author, String connectedUserLogin) {
        super(study.getId(), study.getUuid());
        this.syncStatus = new SimpleObjectProperty<>(study.getSync());
        this.status = study.getStatus();
        this.author = author;
        this.creationDate = study.getCreationDate();
        this.technicalVersion = study.getTechnicalVersion();
        this.versionOnServer = study.getVersionOnServer();
        this.minimalCatalogVersion = study.getMinimalCatalogVersion();
        this.studyType = new SimpleObjectProperty<>(new StudyTypeFx(study.getStudyType()));
        this.farmFx = FarmFx.map(study.getFarm(), true, true);
        this.validity = new SimpleBooleanProperty(true);
        // Evaluated once, here. The study is editable only when the connected user is its author,
        // its status is PENDING and its sync status is not OUT_OF_SYNC. Both connectedUserLogin
        // and author must be non-null. Example: the author connected, status PENDING and sync
        // OUT_OF_SYNC gives false.
        this.editable = new SimpleBooleanProperty(
                connectedUserLogin.equals(author.getLogin())
                        && StudyStatus.PENDING.equals(this.status)
                        && !StudySyncStatus.OUT_OF_SYNC.equals(this.syncStatus.get()));
        // themes report a change whenever their validity changes
        this.themes = FXCollections.observableArrayList(themeFx -> new Observable[]{themeFx.validityProperty()});
        // Keeps the study validity in step with its themes. Reordering themes leaves validity
        // unchanged.
        this.themes.addListener((ListChangeListener<ThemeFx>) c -> {
            // Each call to next moves to the next sub-change of the batch, and the change must be
            // read inside this loop.
            while (c.next()) {
                if (c.wasAdded()) {
                    // Validity starts true, so a study with no themes is valid. Adding themes can
                    // only make it false. It becomes true again only after a theme removal or
                    // update triggers a full rescan below.
                    c.getAddedSubList().forEach(themeFx -> validity.setValue(themeFx.isValid() && validity.getValue()));
                } else if (c.wasRemoved()) {
                    // The whole remaining list is rescanned, and an empty list gives true because
                    // allMatch on an empty stream is true.
                    validity.setValue(themes.stream().allMatch(ThemeFx::isValid));
                } else if (c.wasUpdated()) {
                    // Updated indices run from getFrom up to but excluding getTo. Each index
                    // triggers a full rescan, so the last rescan decides the result. Example:
                    // theme A is valid and theme B is invalid. When B turns valid, the rescan
                    // finds no invalid theme and sets validity to true.
                    for (int i = c.getFrom(); i < c.getTo(); i++) {
                        var themeFx = c.getList().get(i);
                        LOGGER.debug("Theme '{}' has become {}, re-evaluating the study validity", themeFx.getDisplayName(), themeFx.isValid() ? "valid" : "invalid");
                        var allThemesAreValid = true;
                        for (ThemeFx theme : themes) {
                            if (!theme.isValid()) {
                                allThemesAreValid = false;
                                break;
                            }
                        }
                        validity.setValue(allThemesAreValid);
                        LOGGER.debug("Study of type '{}' is now {}", study.getStudyType(), validity.get() ? "valid" : "invalid");
                    }
                }
            }
        });
    }

    /**
     * Adding fires the listener's wasAdded branch, which turns the study invalid if this theme is
     * invalid.
     */
    public void addTheme(ThemeFx themeFx) {
        themes.add(themeFx);
    }

    /**
     * Returns the live observable list, so changes made through it also pass through the validity
     * listener.
     */
    public List<ThemeFx> getThemes() {
        return themes;
    }

    public StudyTypeFx getStudyType() {
        return studyType.get();
    }

    public SimpleObjectProperty<StudyTypeFx> studyTypeProperty() {
        return studyType;
    }

    public void setStudyType(StudyTypeFx studyType) {
        this.studyType.set(studyType);
    }

    public StudySyncStatus getSyncStatus() {
        return syncStatus.get();
    }

    public SimpleObjectProperty<StudySyncStatus> syncStatusProperty() {
        return syncStatus;
    }

    public void setSyncStatus(StudySyncStatus syncStatus) {
        this.syncStatus.set(syncStatus);
    }

    public LocalDate getCreationDate() {
        return creationDate;
    }

    public long getTechnicalVersion() {
        return technicalVersion;
    }

    public long getVersionOnServer() {
        return versionOnServer;
    }

    public long getMinimalCatalogVersion() {
        return minimalCatalogVersion;
    }

    public FarmFx getFarmFx() {
        return farmFx;
    }

    public StudyStatus getStatus() {
        return status;
    }

    /**
     * Changing the status does not recompute the editable property, which was fixed in the
     * constructor.
     */
    public void setStatus(StudyStatus status) {
        this.status = status;
    }

    public UserFx getAuthor() {
        return author;
    }

    /**
     * Returns the property itself, so callers can bind to it or listen on it. The themes listener
     * writes it again on the next theme change.
     */
    public SimpleBooleanProperty getValidity() {
        return validity;
    }

    /**
     * Returns the property computed in the constructor. Nothing in this class writes it
     * afterwards.
     */
    public SimpleBooleanProperty getEditable() {
        return editable;
    }
}
