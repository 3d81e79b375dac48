/*
 * Turns work counts into a progress fraction and publishes it, together with a status message,
 * through JavaFX properties. Updates are posted with Platform.runLater, so callers may report from
 * any thread while listeners are notified on the FX application thread. A progress of -1 means
 * indeterminate.
 */
package be.dormevia.vision360.ui.fx.executor;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DefaultTaskProgressTracker implements TaskProgressTracker {

	private final DoubleProperty totalWork = new SimpleDoubleProperty(this, "totalWork", -1D);
	private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1D);
	private final StringProperty message = new SimpleStringProperty(this, "message", "");

	public final ReadOnlyDoubleProperty progressProperty() {
		return progress;
	}

	public final ReadOnlyStringProperty messageProperty() {
		return message;
	}

	@Override
	public void updateProgress(double workDone, double max) {

		// Non-finite or negative inputs become -1, and workDone is capped at max; for example (1,
		// 4) gives 0.25, (5, 4) gives 1.0, and (3, NaN) gives max -1, workDone -1 and progress -1.
		if (Double.isInfinite(workDone) || Double.isNaN(workDone)) {
			workDone = -1.0;
		}
		if (Double.isInfinite(max) || Double.isNaN(max)) {
			max = -1.0;
		}
		if (workDone < 0) {
			workDone = -1.0;
		}
		if (max < 0) {
			max = -1.0;
		}
		if (workDone > max) {
			workDone = max;
		}
		// The parameters were reassigned above, so the lambda needs these effectively final copies
		// to capture.
		final double finalMax = max;
		final double finalWorkDone = workDone;
		Platform.runLater(() -> {
			totalWork.set(finalMax);
			progress.set(finalMax < 0 ? -1.0 : finalWorkDone / finalMax);
		});
	}

	@Override
	public void updateMessage(String message) {
		Platform.runLater(() -> this.message.set(message));
	}
}
