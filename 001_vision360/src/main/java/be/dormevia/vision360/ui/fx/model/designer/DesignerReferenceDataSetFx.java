/*
 * Wraps a ReferenceDataSet as a leaf under a catalog, keeping its display name tied to the entity.
 * Creating one adds it to the catalog's reference data set list, and map loads the entity's values
 * into the bound property.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignerReferenceDataSetFx extends DesignElementFx<ReferenceDataSet, ReferenceDataSetDao> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerReferenceDataSetFx.class);
    private final SimpleStringProperty displayName = new SimpleStringProperty(this, "displayName");
    private DesignerCatalogFx catalogFx;

    public DesignerReferenceDataSetFx(DesignerCatalogFx catalog) {
        super(catalog.getDesignerService(), catalog.getDesignerService().getReferenceDataSetDao());
        setTreeItemName(displayName);
        catalogFx = catalog;
        // Registering in the catalog list is what makes this item appear among its siblings.
        catalog.getReferenceDataSets().add(this);

        // Saving the display name goes through updateNameAndDisplayName, so one edit updates both
        // stored fields.
        bind(displayName, ReferenceDataSet::getDisplayName, ReferenceDataSetDao::updateNameAndDisplayName);
    }

    @Override
    public DesignerReferenceDataSetFx map(ReferenceDataSet referenceDataSet) {
        super.map(referenceDataSet);
        return this;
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
        // Siblings are the catalog's reference data sets, the same list the constructor adds to.
        return getParent().getReferenceDataSets();
    }

    @Override
    public DesignerCatalogFx getParent() {
        return catalogFx;
    }

    @Override
    protected void setParent(DesignElementFx parent) {
        // Moving only swaps the catalog field, and writes nothing to the DAO.
        catalogFx = (DesignerCatalogFx) parent;
    }

    @Override
    protected DesignerService.DaoUpdateFunction<ReferenceDataSetDao, Number> getPositionDaoMethod() {
        return null;
    }

    public SimpleStringProperty getDisplayName() {
        return displayName;
    }

    public DesignerCatalogFx getCatalogFx() {
        return catalogFx;
    }
}
