/*
 * Keeps the study list behind a workspace view, together with the study types and final catalog
 * versions offered alongside it and the currently selected study. loadStudies fills everything
 * from the services, and the view reads the lists through the getters. Removing a study from the
 * observable list deletes it from the local store through the listener. updateStudyType works on
 * whichever study the selectedStudy property holds. Prototype scope gives each injection point its
 * own instance, so lists and selections are not shared between views.
 */
package be.dormevia.vision360.ui.fx.model.workspace;

import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.ui.fx.model.CatalogVersionFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class StudyListFx {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyListFx.class);

    private final StudyService studyService;
    private final StudyTypeService studyTypeService;
    private final CatalogService catalogService;
    private final ApplicationState state;
    private final UserService userService;

    /**
     * Wrapped as synchronized so that single list operations lock on the list when they are
     * reached from threads other than the UI thread.
     */
    private final ObservableList<StudyTreeObject> studies = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * Live view over studies whose predicate starts out accepting every element; changing its
     * predicate filters what is shown without touching the underlying list or triggering
     * deletions.
     */
    private final FilteredList<StudyTreeObject> filteredStudies = studies.filtered(f -> true);
    /**
     * A JavaFX property, so views can bind to or observe the selection instead of polling the
     * getter.
     */
    private final SimpleObjectProperty<StudyFx> selectedStudy;
    private final List<StudyTypeFx> studyTypes;
    private final List<CatalogVersionFx> catalogVersions;
    private StudyTypeFx selectedStudyType;
    private CatalogVersionFx selectedCatalogVersion;

    private final ListChangeListener<StudyTreeObject> listChangeListener;


    public StudyListFx(StudyService studyService, StudyTypeService studyTypeService, CatalogService catalogService, ApplicationState state, UserService userService) {
        this.studyService = studyService;
        this.studyTypeService = studyTypeService;
        this.catalogService = catalogService;
        this.state = state;
        this.userService = userService;
        this.selectedStudy = new SimpleObjectProperty<>();
        this.studyTypes = new ArrayList<>();
        this.catalogVersions = new ArrayList<>();
        // Any removal from studies, whether by remove, clear or setAll, calls deleteLocalStudy by
        // id for each removed element, so removing an item from this list also deletes that study
        // locally.
        listChangeListener = change -> {
            while (change.next()) {
                if (change.wasRemoved()) {
                    change.getRemoved().forEach(studyTreeObject -> {
                        LOGGER.debug("Deleting study {} with study type {}", studyTreeObject.getValue().getUuid(), studyTreeObject.getValue().getStudyType().getIdentifier());
                        this.studyService.deleteLocalStudy(studyTreeObject.getValue().getId());
                    });
                }
            }
        };
        // Registered once here; loadStudies detaches and reattaches this same instance.
        studies.addListener(listChangeListener);
    }

    @Transactional
    public void loadStudies() {
        // The listener is detached around clear so that reloading does not delete every local
        // study; it goes back on before the new items are added, which only fire additions.
        studies.removeListener(listChangeListener);
        studies.clear();
        studies.addListener(listChangeListener);
        studyTypes.clear();
        catalogVersions.clear();
        studyService.getAllAuditorStudies().stream()
                .sorted((o1, o2) -> {
                    if (o1 == null) {
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    // Read on every comparison, so the current user must already be set in the
                    // application state before loading.
                    String currentUserUuid = state.getCurrentUser().getUuid();
                    if (o1.getAuthor().getUuid().equals(currentUserUuid) && !o2.getAuthor().getUuid().equals(currentUserUuid)) {
                        return 1;
                    } else if (!o1.getAuthor().getUuid().equals(currentUserUuid) && o2.getAuthor().getUuid().equals(currentUserUuid)) {
                        return -1;
                    } else {
                        if (o1.getCreationDate().equals(o2.getCreationDate())) {
                            if (o1.getVersion() == o2.getVersion()) {
                                if (o1.getTechnicalVersion() == o2.getTechnicalVersion()) {
                                    return o1.getUuid().compareTo(o2.getUuid());
                                }
                                return Long.compare(o1.getTechnicalVersion(), o2.getTechnicalVersion());
                            }
                            return Long.compare(o1.getVersion(), o2.getVersion());
                        }
                        return o1.getCreationDate().compareTo(o2.getCreationDate());
                    }

                })
                .map(study -> new StudyTreeObject(new StudyFx(study, userService.getUser(study.getAuthor().getLogin()), state.getCurrentUser().getLogin())))
                .forEach(studies::add);
        // Only study types from the published catalog, taken from the values of the map that the
        // service returns.
        studyTypes.addAll(
                studyTypeService.getStudyTypesForPublishedCatalog().values().stream()
                        .map(StudyTypeFx::new)
                        .collect(Collectors.toList())
        );
        // Catalog versions with FINAL status, kept in the order the catalog service returns them.
        catalogVersions.addAll(catalogService.getCatalogByStatus(CatalogStatus.FINAL));
    }

    public List<StudyTypeFx> getStudyTypes() {
        return studyTypes;
    }

    public List<CatalogVersionFx> getCatalogVersions() {
        return catalogVersions;
    }

    public ObservableList<StudyTreeObject> getStudies() {
        return studies;
    }

    public FilteredList<StudyTreeObject> getFilteredStudies() {
        return filteredStudies;
    }


    public StudyTypeFx getSelectedStudyType() {
        return selectedStudyType;
    }

    public void setSelectedStudyType(StudyTypeFx selectedStudyType) {
        this.selectedStudyType = selectedStudyType;
    }

    public CatalogVersionFx getSelectedCatalogVersion() {
        return selectedCatalogVersion;
    }

    public void setSelectedCatalogVersion(CatalogVersionFx selectedCatalogVersion) {
        this.selectedCatalogVersion = selectedCatalogVersion;
    }

    public StudyFx getSelectedStudy() {
        return selectedStudy.get();
    }

    public SimpleObjectProperty<StudyFx> selectedStudyProperty() {
        return selectedStudy;
    }

    public void setSelectedStudy(StudyFx selectedStudy) {
        this.selectedStudy.set(selectedStudy);
    }

    /**
     * Looks up the study type again by identifier and version, then has the service update the
     * selected study. It copies only the resulting type and sync status onto the existing selected
     * object, so the selection keeps the same instance and anything bound to it sees the change. A
     * study must be selected first.
     */
    public void updateStudyType(StudyTypeFx studyTypeFx) {
        StudyTypeFx studyType = studyTypeService.getStudyTypeByIdAndVersion(studyTypeFx.getIdentifier(), studyTypeFx.getVersion());
        StudyFx studyFx = studyService.updateStudyType(selectedStudy.get(), studyType);
        selectedStudy.getValue().setStudyType(studyFx.getStudyType());
        selectedStudy.getValue().setSyncStatus(studyFx.getSyncStatus());
    }

    /**
     * Tree-table row payload that stores a StudyFx as the JFoenix grouped value; getValue casts it
     * back.
     */
    public static class StudyTreeObject extends RecursiveTreeObject<StudyTreeObject> {

        public StudyTreeObject(StudyFx studyFx) {
            this.setGroupedValue(studyFx);
        }

        public StudyFx getValue() {
            return (StudyFx) getGroupedValue();
        }
    }

    /**
     * Unwraps the cell's TreeItem to its StudyTreeObject and then to the StudyFx, for use in
     * column cell value factories.
     */
    public static StudyFx studyOf(TreeTableColumn.CellDataFeatures<StudyTreeObject, ?> cellDataFeatures) {
        return cellDataFeatures.getValue().getValue().getValue();
    }

    /**
     * The same unwrapping for a row, going through the row's tree item, for example when handling
     * a row click.
     */
    public StudyFx studyOf(TreeTableRow<StudyTreeObject> clickedRow) {
        return clickedRow.getTreeItem().getValue().getValue();
    }

}
