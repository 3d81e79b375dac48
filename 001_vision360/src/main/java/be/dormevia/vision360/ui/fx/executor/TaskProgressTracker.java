package be.dormevia.vision360.ui.fx.executor;

/**
 * Receives progress reports from running tasks; updateProgress expects workDone in the range
 * 0..max.
 */
public interface TaskProgressTracker {
	/**
	 * Updates the progress of the current task.
	 *
	 * @param workDone the amount of work done so far
	 * @param max      the total amount of work
	 */
	void updateProgress(double workDone, double max);


	/**
	 * Updates the message describing the current work.
	 *
	 * @param message the name of the current work being done.
	 */
	void updateMessage(String message);
}
