/*
 * Stores bind consumers in registration order and, on bind, passes the same entity to each one in
 * that order. A consumer registered twice runs twice, and bind with no consumers does nothing.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.commons.entity.Vision360Entity;

import java.util.ArrayList;
import java.util.function.Consumer;

public class DBBinderSupport<E extends Vision360Entity> implements DBBinder<E> {

    private final ArrayList<Consumer<E>> bindingConsumers;

    public DBBinderSupport() {
        bindingConsumers = new ArrayList<>();
    }

    @Override
    public void doOnDbBindings(final Consumer<E> bindConsumer) {
        bindingConsumers.add(bindConsumer);
    }

    @Override
    public void bind(final E entity) {
        bindingConsumers.forEach(c -> c.accept(entity));
    }
}
