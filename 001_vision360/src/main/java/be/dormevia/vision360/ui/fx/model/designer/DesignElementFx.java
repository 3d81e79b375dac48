/*
 * Turns a persisted design entity into a JavaFX tree node with observable id, uuid, position and
 * error flag. map copies id and uuid, registers a position binding when the entity is Positioned,
 * then passes the entity to dbBinderSupport.bind. bind registers callbacks with DBBinderSupport;
 * each one fills a property from an entity and asks DesignerService to watch it with a DAO update
 * method. Subclasses supply children, parent, parent setter and the position DAO method. Error
 * counts climb the parent chain, and the move methods renumber siblings from 1 and re-sort them by
 * position.
 */
package be.dormevia.vision360.ui.fx.model.designer;

import be.dormevia.vision360.commons.entity.Positioned;
import be.dormevia.vision360.commons.entity.Vision360Entity;
import be.dormevia.vision360.ui.fx.model.utils.DBBinderSupport;
import be.dormevia.vision360.ui.fx.service.DesignerService;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.util.Comparator;
import java.util.ListIterator;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.repository.Repository;
import org.springframework.util.Assert;

/**
 * Generic JavaFX model for design entities: id, uuid, position and error tracking.
 * @param <E> the entity type
 * @param <D> the associated entity repository type
 */
public abstract class DesignElementFx<E extends Vision360Entity, D extends Repository<E, ?>> extends RecursiveTreeObject<DesignElementFx> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignElementFx.class);

    /**
     * Sorts nodes by the int in their position property; nullsLast only handles null nodes, not
     * null properties.
     */
    protected static Comparator<? super DesignElementFx> POSTION_FX_COMPARATOR = Comparator.nullsLast(Comparator.comparingInt(e -> e.getPosition().get()));

    /**
     * Sorts entities rather than FX nodes; a null entity position counts as 0, so it sorts ahead
     * of positions 1 and up.
     */
    protected static Comparator<Positioned> POSITION_COMPARATOR = Comparator.nullsLast(Comparator.comparingInt(e -> e.getPosition() == null ? 0 : e.getPosition().intValue()));

    /**
     * Orders study type nodes by identifier string; there is no null handling on the identifier
     * value.
     */
    protected static Comparator<DesignerStudyTypeFx> STUDY_TYPE_IDENTIFER_COMPARATOR = Comparator.comparing(e -> e.getIdentifier().get());

    private final DBBinderSupport<E> dbBinderSupport = new DBBinderSupport<>();

    private final SimpleLongProperty id;

    private final SimpleStringProperty uuid;

    private final SimpleIntegerProperty position;

    private final SimpleBooleanProperty inError;

    /**
     * Counts errors on this node plus every descendant, because a child's addError also calls
     * addError on its parent; inError is true while the count is above 0.
     */
    private int nbError = 0;

    protected final DesignerService designerService;

    protected final D dao;

    /**
     * Must be set in the subclass constructor before map runs, or the Assert in map throws.
     */
    protected ObservableStringValue treeItemName;

    protected DesignElementFx(DesignerService designerService, D dao) {
        this.designerService = designerService;
        this.dao = dao;
        this.id = new SimpleLongProperty(this, "id");
        this.uuid = new SimpleStringProperty(this, "uuid");
        this.position = new SimpleIntegerProperty(this, "position");
        this.inError = new SimpleBooleanProperty();
    }

    /**
     * Shares the same id, uuid, position and inError property objects with toCopy, so a change
     * made through either node is seen by both. The copy gets its own DBBinderSupport, its error
     * count starts at 0, and treeItemName is not copied.
     */
    protected DesignElementFx(DesignElementFx<E, D> toCopy){
        this.designerService = toCopy.designerService;
        this.dao = toCopy.dao;
        this.id = toCopy.id;
        this.uuid = toCopy.uuid;
        this.position = toCopy.position;
        this.inError = toCopy.inError;
    }

    /**
     * Does not set the property right away. It hands DBBinderSupport a callback that, given an
     * entity, sets the property from dataGetter and then registers the DAO watch. Returning the
     * property lets callers bind and assign in one expression.
     */
    protected <T, P extends Property<T>> P bind(P property, Function<E, T> dataGetter, DesignerService.DaoUpdateFunction<D, T> daoMethod) {
        dbBinderSupport.doOnDbBindings(e -> {
                    property.setValue(dataGetter.apply(e));
                    designerService.watch(property, dao, daoMethod);
                }
        );

        return property;
    }

    /**
     * The Assert throws IllegalArgumentException when a subclass did not set treeItemName. The
     * position binding is registered before dbBinderSupport.bind(entity) is called.
     */
    protected DesignElementFx map(E entity) {
        LOGGER.debug("Create DesignElementFx for {}", entity);
        Assert.notNull(treeItemName, "treeItemName must be initialized in the constructor");
        id.set(entity.getId());
        uuid.set(entity.getUuid());

        // bind the position
        if (entity instanceof Positioned) {
            // For an entity that is not Positioned, the position property keeps its default of 0.
            bind(this.position, e -> ((Positioned) e).getPosition(), getPositionDaoMethod());
        }
        // bind to the database
        dbBinderSupport.bind(entity);

        return this;
    }

    @Override
    public abstract ObservableList<DesignElementFx> getChildren();

    public abstract void createChild();

    /**
     * Errors are removed one at a time while the parent link still exists. This lowers every
     * ancestor's count by the same amount. Removal from the brothers' list uses identity, not equals.
     */
    public void delete() {
        // clean the errors
        while (nbError > 0) {
            this.removeError();
        }
        // remove the element
        getBrothers().removeIf(th -> th == this);
    }

    public final ObservableStringValue getTreeItemName() {
        return treeItemName;
    }

    protected void setTreeItemName(ObservableStringValue treeItemName) {
        this.treeItemName = treeItemName;
    }

    public abstract DesignElementFx<?, ?> getParent();

    public ObservableList getBrothers() {
        return getParent().getChildren();
    }

    /**
     * Move <code>this</code> just after the specified item, taking the item's parent if it differs
     * @param item the target item
     */
    public void moveAfter(DesignElementFx item) {

        // take care about potentially different parents
        changeParent(this.getParent(), item.getParent());

        //search target and insert just after
        int pos = 1;
        // changeParent ran first, so this node is already in item's list. Example: siblings
        // [A=this, B, C=item, D] give B=1, C=2, A=3, D=4; after the sort the order is B, C, A, D.
        for (Object element : item.getBrothers()) {
            DesignElementFx next = (DesignElementFx) element;
            // this element is positioned together with the target
            if (next == this) {
                continue;
            }
            if (next == item) {
                // place this element just after the target
                next.getPosition().set(pos);
                this.getPosition().set(pos + 1);
                pos = pos + 2;
            } else {
                next.getPosition().set(pos);
                pos++;
            }
        }

        // sort the new siblings
        FXCollections.sort(item.getBrothers(), POSTION_FX_COMPARATOR);

    }

    /**
     * Move <code>this</code> as first child in new parent
     *
     * @param newParent the new parent
     */
    public void moveAsFirstChild(DesignElementFx newParent) {

        // take care about potentially different parents
        changeParent(this.getParent(), newParent);

        // Example: new parent children [X, this, Y] give this=1, X=2, Y=3.
        getPosition().set(1);
        int pos = 2;
        for (ListIterator<DesignElementFx> it = newParent.getChildren().listIterator(); it.hasNext();) {
            DesignElementFx next = it.next();
            // this element already has the first position
            if (next == this) {
                continue;
            } else {
                next.getPosition().set(pos);
                pos++;
            }
        }

        // sort the new siblings
        FXCollections.sort(newParent.getChildren(), POSTION_FX_COMPARATOR);
    }

    /**
     * Climbs the parent chain until it reaches a DesignerCatalogFx; a section node is one, so it
     * returns itself.
     */
    public DesignerCatalogFx getCatalogue() {
        if (this instanceof DesignerCatalogFx) {
            return (DesignerCatalogFx) this;
        } else {
            return getParent().getCatalogue();
        }
    }

    /**
     * Compares parents by identity. List.remove uses equals, and the moved node is appended at the
     * end of the new list for the caller to renumber. The old siblings are re-sorted but not
     * renumbered, so a gap can remain in their positions.
     */
    protected void changeParent(DesignElementFx oldParent, DesignElementFx newParent) {
        if (oldParent != newParent) {
            oldParent.getChildren().remove(this);
            newParent.getChildren().add(this);
            setParent(newParent);
            FXCollections.sort(oldParent.getChildren(), POSTION_FX_COMPARATOR);
        }
    }

    protected abstract void setParent(DesignElementFx parent);

    protected abstract DesignerService.DaoUpdateFunction<D, Number> getPositionDaoMethod();

    protected int getNextPositionAvailableInList(SimpleListProperty<? extends DesignElementFx> list) {
        // Returns the highest position plus one, or 1 for an empty list. Example: positions 1, 2,
        // 5 give 6.
        Optional<? extends DesignElementFx> elementInHighestPosition = list.stream().max(Comparator.nullsFirst(Comparator.comparing(element -> element.getPosition().get())));
        return elementInHighestPosition.map(designElementFx -> designElementFx.getPosition().get() + 1).orElse(1);
    }

    /**
     * Only the change from 0 to 1 sets inError. Example: one error on a grandchild brings the
     * counts of the grandchild, its parent and the grandparent each to 1.
     */
    protected void addError() {
        if (nbError == 0) {
            inError.set(true);
        }
        nbError = nbError + 1;
        // propagate to parents
        final DesignElementFx<?, ?> parent = getParent();
        if (parent != null) {
            parent.addError();
        }
    }

    /**
     * Only the change from 1 to 0 clears inError. It walks the same parent chain as addError, so
     * the ancestors' counts drop in step.
     */
    protected void removeError() {
        nbError = nbError -1;
        if (nbError == 0) {
            inError.set(false);
        }
        // propagate to parents
        final DesignElementFx<?, ?> parent = getParent();
        if (parent != null) {
            parent.removeError();
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + treeItemName.getValue() + "}";
    }

    public DBBinderSupport<E> getDbBinderSupport() {
        return dbBinderSupport;
    }

    public SimpleLongProperty getId() {
        return id;
    }

    public SimpleStringProperty getUuid() {
        return uuid;
    }

    public SimpleIntegerProperty getPosition() {
        return position;
    }

    public SimpleBooleanProperty getInError() {
        return inError;
    }

    public int getNbError() {
        return nbError;
    }

    public DesignerService getDesignerService() {
        return designerService;
    }

    public D getDao() {
        return dao;
    }
}
