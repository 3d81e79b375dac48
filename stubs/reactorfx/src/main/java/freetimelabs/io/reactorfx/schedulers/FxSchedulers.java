package freetimelabs.io.reactorfx.schedulers;

import javafx.application.Platform;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Stand-in for the reactorfx library's FxSchedulers, which no registry here serves: only fxThread(), a Reactor
 * Scheduler whose work runs on the JavaFX application thread.
 */
public final class FxSchedulers {

    private static final Scheduler FX_THREAD = Schedulers.fromExecutor(FxSchedulers::runOnFxThread);

    private FxSchedulers() {
    }

    public static Scheduler fxThread() {
        return FX_THREAD;
    }

    private static void runOnFxThread(final Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
