/*
 * Designer tree node for one catalog theme: it exposes the Theme's display name and name as JavaFX
 * properties paired with ThemeDao update methods, and holds question-group nodes as its children.
 * The constructor adds the node to its catalog's theme list before map fills it from an entity,
 * and map then builds one child node per question group. Child creation, deletion and position
 * updates go through the catalog's DesignerService, and the catalog given at construction stays
 * the parent.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.ui.fx.dao.ThemeDao;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DesignerThemeFx extends DesignElementFx<Theme, ThemeDao> {
    private final SimpleStringProperty displayName = new SimpleStringProperty(this, "displayName");
    private final SimpleStringProperty name = new SimpleStringProperty(this, "name");
    private final SimpleListProperty<DesignerQuestionGroupFx> questionGroupFxes = new SimpleListProperty<>(FXCollections.observableArrayList());
    private final DesignerCatalogFx catalogFx;

    public DesignerThemeFx(DesignerCatalogFx catalog) {
        super(catalog.getDesignerService(), catalog.getDesignerService().getThemeDao());
        // The tree label shows the display name, not the internal name.
        setTreeItemName(displayName);
        this.catalogFx = catalog;
        catalog.getThemes().add(this);
        bind(displayName, Theme::getDisplayName, ThemeDao::updateDisplayName);
        bind(name, Theme::getName, ThemeDao::updateName);
    }

    @Override
    public DesignerThemeFx map(Theme theme) {
        super.map(theme);
        // Groups are built in stored position order, and the child list is sorted again by
        // position afterwards, so it ends in position order however the children reached it.
        theme.getQuestionGroups().stream()
                .sorted(POSITION_COMPARATOR)
                .forEachOrdered(this::mapNewChild);
        FXCollections.sort(questionGroupFxes, POSTION_FX_COMPARATOR);
        return this;
    }

    private void mapNewChild(QuestionGroup qg) {
        new DesignerQuestionGroupFx(this).map(qg);
    }

    @Override
    public ObservableList<DesignElementFx> getChildren() {
        return (ObservableList) questionGroupFxes;
    }

    @Override
    public void createChild() {
        // The new group takes the next free position in this theme's current group list.
        designerService.createQuestionGroup(this, getNextPositionAvailableInList(getQuestionGroupFxes()));
    }

    @Override
    public void delete() {
        super.delete();
        designerService.delete(this);
    }

    @Override
    public DesignerCatalogFx getParent() {
        return catalogFx;
    }

    @Override
    public ObservableList getBrothers() {
        return getParent().getThemes();
    }

    /**
     * The parent is the final catalog field, so there is nothing to move when a parent change is
     * reported.
     */
    @Override
    protected void changeParent(DesignElementFx oldParent, DesignElementFx newParent) {
        // do nothing
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected DesignerService.DaoUpdateFunction<ThemeDao, Number> getPositionDaoMethod() {
        return ThemeDao::updatePosition;
    }

    // Javafx getters
    public SimpleStringProperty getDisplayName() {
        return displayName;
    }

    public SimpleStringProperty getName() {
        return name;
    }

    public SimpleListProperty<DesignerQuestionGroupFx> getQuestionGroupFxes() {
        return questionGroupFxes;
    }

    public DesignerCatalogFx getCatalogFx() {
        return catalogFx;
    }
}
