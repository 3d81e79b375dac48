/*
 * Runs a fixed function on a fixed argument as a JavaFX Service, off the FX thread. The result is
 * read through the Service's value or events. No failure handler is installed.
 */
package be.dormevia.vision360.ui.fx.application;

import java.util.function.Function;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHandlerFunction<I, O> extends Service<O> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncHandlerFunction.class);

    private final Function<I, O> operation;
    private final I operationParam;

    public AsyncHandlerFunction(Function<I, O> operation, I operationParam) {
        this.operation = operation;
        this.operationParam = operationParam;
    }

    /**
     * Service calls this on every start or restart, so each run gets a fresh Task applying the
     * same function to the same argument.
     */
    protected Task<O> createTask() {
        return new Task<O>() {
            protected O call() {
                return operation.apply(operationParam);
            }
        };
    }
}
