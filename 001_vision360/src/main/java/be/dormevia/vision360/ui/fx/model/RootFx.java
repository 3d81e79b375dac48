package be.dormevia.vision360.ui.fx.model;

import java.util.Objects;

/**
 * Base of every JavaFX model: the id and uuid of the entity it shows. A model not yet saved has a
 * null id; equality holds on both values.
 */
public abstract class RootFx {

    protected Long id;

    protected String uuid;

    protected RootFx() {
    }

    protected RootFx(Long id, String uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RootFx rootFx = (RootFx) o;
        return Objects.equals(id, rootFx.id) && Objects.equals(uuid, rootFx.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid);
    }
}
