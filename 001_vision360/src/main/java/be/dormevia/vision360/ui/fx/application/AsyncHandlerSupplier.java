/*
 * Each start of the Service creates a new Task that calls the supplier off the FX thread. The
 * constructor installs a logging failure handler.
 */
package be.dormevia.vision360.ui.fx.application;

import java.util.function.Supplier;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a long supplier operation asynchronously as a JavaFX service.
 * Failures are logged by default.
 */
public class AsyncHandlerSupplier<O> extends Service<O> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncHandlerSupplier.class);

    private final Supplier<O> operation;

    public AsyncHandlerSupplier(Supplier<O> operation) {
        this.operation = operation;
        // This is the Service's single onFailed handler. A caller that later calls setOnFailed
        // replaces the logging, and subclasses can change it by overriding defaultErrorHandling.
        this.setOnFailed( event -> defaultErrorHandling(event));
    }

    protected void defaultErrorHandling(WorkerStateEvent workerStateEvent) {
        // The event source is this Service, and its exception is the one thrown by the supplier.
        LOGGER.error("Error in asynchronous process", workerStateEvent.getSource().getException());
    }

    protected Task<O> createTask() {
        return new Task<O>() {
            protected O call() {
                return operation.get();
            }
        };
    }
}
