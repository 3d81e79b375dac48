/*
 * Lets callers register actions on an entity and later run them all on one entity.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.commons.entity.Vision360Entity;

import java.util.function.Consumer;

public interface DBBinder<E extends Vision360Entity> {

    void doOnDbBindings(final Consumer<E> bindConsumer);

    void bind(final E entity);

}
