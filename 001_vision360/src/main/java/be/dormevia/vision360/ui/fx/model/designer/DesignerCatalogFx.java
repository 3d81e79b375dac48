/*
 * JavaFX model of a catalog version, acting as both the root of the designer tree and its three
 * section nodes. The public constructor builds the root: status comes from the DB binding,
 * editable follows status, and three section children are created through the private constructor.
 * Each section shares the root's status, version, editable flag, Groovy context and selected
 * lists, and through the copy constructor also its id, uuid, position and error properties. map
 * fills the version, creates child nodes from the entity's themes, study types and reference data
 * sets, then sorts each list. getChildren and createChild behave differently at the root and for
 * each section.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.enumeration.DesignerSectionSelection;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxDesignerContext;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import freetimelabs.io.reactorfx.schedulers.FxSchedulers;

import java.util.Comparator;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Schedulers;

/**
 * JavaFX model of a catalog version in the designer.
 * Represents both the catalog and the tree structure
 */
public class DesignerCatalogFx extends DesignElementFx<CatalogVersion, CatalogVersionDao> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerCatalogFx.class);

    /**
     * Label of the root tree item.
     */
    public final static String CATALOG_IDENTIFIER = "Catalogue v.";

    private final SimpleObjectProperty<CatalogStatus> status;

    private final SimpleLongProperty version;

    private final SimpleListProperty<DesignerThemeFx> themes;

    private final SimpleListProperty<DesignerStudyTypeFx> studyTypes;

    private final SimpleListProperty<DesignerReferenceDataSetFx> referenceDataSets;

    /**
     * Holds the three section nodes; it is null on the sections themselves.
     */
    private final SimpleListProperty<DesignerCatalogFx> sectionChildren;

    private final SimpleBooleanProperty editable;

    private final GroovyFxDesignerContext groovyFxContext;

    /**
     * Null marks the root node; a section node carries its section here.
     */
    private final DesignerSectionSelection designerSectionSelection;

    /**
     * Initialize the root node of the tree. Create the section nodes
     * @param designerService the service
     *
     * @param catalogueVersion the catalog version used by the Groovy context
     */
    public DesignerCatalogFx(DesignerService designerService, long catalogueVersion) {
        super(designerService, designerService.getCatalogVersionDao());
        setTreeItemName(new SimpleStringProperty(CATALOG_IDENTIFIER));
        this.status = new SimpleObjectProperty<>(this, "status");
        this.version = new SimpleLongProperty();
        this.themes = new SimpleListProperty<>(FXCollections.observableArrayList());
        this.studyTypes = new SimpleListProperty<>(FXCollections.observableArrayList());
        this.referenceDataSets = new SimpleListProperty<>(FXCollections.observableArrayList());
        // Created once on the root; every section reuses this same context.
        this.groovyFxContext = new GroovyFxDesignerContext(Schedulers.single(), FxSchedulers.fxThread(), catalogueVersion);
        // the root node
        this.designerSectionSelection = null;
        // binds
        bind(status, CatalogVersion::getStatus, CatalogVersionDao::updateStatus);
        this.editable = new SimpleBooleanProperty();
        // Recomputes whenever status changes. A null status counts as editable, since null is not
        // FINAL.
        this.editable.bind(Bindings.createBooleanBinding(() -> DesignerCatalogFx.this.getStatus().get() != CatalogStatus.FINAL,  DesignerCatalogFx.this.getStatus()));
        this.sectionChildren = new SimpleListProperty<>(FXCollections.observableArrayList());
        // Sections are built last because the private constructor reads the root's fields, which
        // must already be assigned.
        this.sectionChildren.add(new DesignerCatalogFx(this, DesignerSectionSelection.THEMES));
        this.sectionChildren.add(new DesignerCatalogFx(this, DesignerSectionSelection.STUDY_TYPES));
        this.sectionChildren.add(new DesignerCatalogFx(this, DesignerSectionSelection.REF_DATA));
    }

    /**
     * Constructor for the children section
     * @param catalogFx       the parent
     * @param designerSectionSelection Section selected in the navigation tree
     */
    private DesignerCatalogFx(DesignerCatalogFx catalogFx, DesignerSectionSelection designerSectionSelection) {
        // Shares service, dao, id, uuid, position and inError with the root.
        super(catalogFx);
        setTreeItemName(new SimpleStringProperty(designerSectionSelection.getLabel()));
        this.designerSectionSelection = designerSectionSelection;
        this.status = catalogFx.status;
        this.version = catalogFx.version;
        this.editable = catalogFx.editable;
        // The THEMES section keeps only the themes list. STUDY_TYPES keeps both themes and study
        // types. REF_DATA keeps only the reference data sets, and every other list is null on that
        // section.
        if (designerSectionSelection == DesignerSectionSelection.THEMES) {
            this.themes = catalogFx.themes;
            this.studyTypes = null;
            this.referenceDataSets = null;
            this.sectionChildren = null;
        } else if (designerSectionSelection == DesignerSectionSelection.STUDY_TYPES) {
            this.themes = catalogFx.themes;
            this.studyTypes = catalogFx.studyTypes;
            this.sectionChildren = null;
            this.referenceDataSets = null;
        }  else if (designerSectionSelection == DesignerSectionSelection.REF_DATA) {
            this.themes = null;
            this.studyTypes = null;
            this.referenceDataSets = catalogFx.referenceDataSets;
            this.sectionChildren = null;
        } else {
            // Any section value other than the three handled ones is rejected.
            throw new UnsupportedOperationException(designerSectionSelection + " is not supported !");
        }
        this.groovyFxContext = catalogFx.groovyFxContext;
    }

    @Override
    public DesignerCatalogFx map(CatalogVersion catalogVersion) {
        // Sets id and uuid and passes the entity to the DB binder, which covers the status binding
        // registered in the constructor.
        super.map(catalogVersion);
        this.version.set(catalogVersion.getVersion());
        // Themes are mapped in entity position order, study types in entity order, and reference
        // data sets by display name.
        catalogVersion.getThemes().stream().sorted(POSITION_COMPARATOR ).forEachOrdered(this::mapNewThemeChild);
        catalogVersion.getStudyTypes().stream().forEachOrdered(this::mapNewStudyTypeChild);
        catalogVersion.getReferenceDataSets().stream().sorted(Comparator.comparing(ReferenceDataSet::getDisplayName)).forEachOrdered(this::mapNewRefDataSetChild);

        // The lists are re-sorted after mapping: themes and reference data sets by FX position,
        // study types by identifier. The final reference data order is by position, not by display
        // name.
        FXCollections.sort(themes, POSTION_FX_COMPARATOR);
        FXCollections.sort(studyTypes, STUDY_TYPE_IDENTIFER_COMPARATOR);
        FXCollections.sort(referenceDataSets, POSTION_FX_COMPARATOR);
        return this;
    }

    private void mapNewThemeChild(Theme theme) {
        // The result of map is discarded; the root is passed to the new node's constructor.
        new DesignerThemeFx(this).map(theme);
    }

    private void mapNewStudyTypeChild(StudyType studyType) {
        new DesignerStudyTypeFx(this).map(studyType);
    }

    private void mapNewRefDataSetChild(ReferenceDataSet referenceDataSet) {
        new DesignerReferenceDataSetFx(this).map(referenceDataSet);
    }

    public Long getVersionValue() {
        return version.getValue();
    }

    @Override
    public ObservableList<DesignElementFx> getChildren() {
        // The root returns its section nodes. Raw casts let the typed lists be returned as lists
        // of the base type.
        if (designerSectionSelection == null) {
            return (ObservableList) sectionChildren;
        } else {
            switch (designerSectionSelection) {
                case THEMES:
                    return (ObservableList) themes;
                case STUDY_TYPES:
                    return (ObservableList) studyTypes;
                case REF_DATA:
                    return (ObservableList) referenceDataSets;
                default:
                    // Reached only by a section value with no case above, which the private
                    // constructor already rejects.
                    return FXCollections.emptyObservableList();
            }
        }
    }

    /**
     * Create a new Child of whatever type is pertaining to the section
     */
    @Override
    public void createChild(){
        // The root holds sections, not entities, so no child can be created on it.
        if(designerSectionSelection == null) {
            LOGGER.error("Can not create a child on the root node");
            return;
        }
        switch (designerSectionSelection){
            case THEMES:
                // A new theme is placed after the current last one (1 if there are none). Study
                // types and reference data sets get fixed default names instead.
                designerService.createTheme(this, getNextPositionAvailableInList(getThemes()));
                break;
            case STUDY_TYPES:
                designerService.createStudyType(this, "NouveauType");
                break;
            case REF_DATA:
                designerService.createRefDataSet(this, "NouveauSetDeDonnees");
                break;
            default:
                break;
        }
    }
    @Override
    public void delete() {
        // Catalog and section nodes cannot be deleted through the tree.
        throw new NotImplementedException();
    }

    @Override
    public DesignElementFx<?, ?> getParent() {
        // Root and sections alike report no parent, which stops addError and removeError
        // propagation at this node.
        return null;
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        throw new NotImplementedException();
    }

    @Override
    protected DesignerService.DaoUpdateFunction<CatalogVersionDao, Number> getPositionDaoMethod() {
        // map asks for this only when the entity is Positioned.
        return null;
    }

    public DesignerQuestionFx getQuestion(String name) {
        // Returns the first match found, or null if none. name must be non-null, since equals is
        // called on it.
        return getAllQuestions().filter(q -> name.equals(q.getName().get())).findAny().orElse(null);
    }

    public Stream<DesignerQuestionFx> getAllQuestions() {
        // Walks themes, then their question groups, then the questions, lazily through the stream.
        return getThemes().stream().flatMap(t -> t.getQuestionGroupFxes().stream()).flatMap(g -> g.getQuestions().stream());
    }

    private void checkReadyToPublish() {
        // TODO : implement !
    }

    /**
     * Sends this catalog's uuid to the service and returns its result.
     */
    public HttpTaskExecutionResult<Boolean> publish() {
        // the catalog must be validated
        checkReadyToPublish();
        LOGGER.info("Preparation before publishing is done. Let's publish now !");
        return this.designerService.publishCatalog(this.getUuid().getValue());
    }

    public boolean deleteDraftCatalog() {
        // Identifies the draft by this node's uuid and returns the service's answer.
        return this.designerService.deleteDraftCatalog(this.getUuid().getValue());
    }

    public void updateStatus(CatalogStatus catalogStatus) {
        // Changing status also recomputes editable through its binding. Status is the property
        // registered with CatalogVersionDao::updateStatus.
        this.status.set(catalogStatus);
    }

    public SimpleObjectProperty<CatalogStatus> getStatus() {
        return status;
    }

    public SimpleLongProperty getVersion() {
        return version;
    }

    public SimpleListProperty<DesignerThemeFx> getThemes() {
        return themes;
    }

    public SimpleListProperty<DesignerStudyTypeFx> getStudyTypes() {
        return studyTypes;
    }

    public SimpleListProperty<DesignerReferenceDataSetFx> getReferenceDataSets() {
        return referenceDataSets;
    }

    public SimpleListProperty<DesignerCatalogFx> getSectionChildren() {
        return sectionChildren;
    }

    public SimpleBooleanProperty getEditable() {
        return editable;
    }

    public GroovyFxDesignerContext getGroovyFxContext() {
        return groovyFxContext;
    }

    public DesignerSectionSelection getDesignerSectionSelection() {
        return designerSectionSelection;
    }
}
