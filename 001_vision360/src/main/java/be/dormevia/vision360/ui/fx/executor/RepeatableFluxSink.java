/*
 * Feeds a Reactor FluxSink by calling a supplier on a timer at a fixed rate, with the first run
 * immediately. Each value is remembered in lastValue, so a later sink passed to accept receives
 * the latest value once. The first accept triggers start, and stop cancels the timer and completes
 * the sink.
 */
package be.dormevia.vision360.ui.fx.executor;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatableFluxSink<T> extends GenericFluxSink<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepeatableFluxSink.class);
	private final long interval;
	private final Timer timer;

	private TimerTask timerTask;

	public RepeatableFluxSink(Supplier<T> supplier, long millisInterval) {
		this.supplier = supplier;
		// The timer runs on a daemon thread, so a pending schedule does not keep the JVM alive.
		this.timer = new Timer(true);
		this.interval = millisInterval;
	}

	@Override
	public void start(Supplier<T> supplier) {
		LOGGER.debug("Launching a task (repeated every {}ms) in a repeatable flux sink", interval);
		this.timerTask = new TimerTask() {
			@Override
			public void run() {
				RepeatableFluxSink.this.lastValue = supplier.get();
				RepeatableFluxSink.this.fluxSink.next(lastValue);
			}
		};
		// Fixed-rate scheduling keeps runs on the interval grid, so a slow supplier causes
		// catch-up runs rather than drift.
		timer.scheduleAtFixedRate(timerTask, new Date(), interval);
	}

	@Override
	public void stop() {
		LOGGER.debug("stopping the repeatable flux sink");
		// Cancelling the timer ends its thread, so this instance cannot be started again
		// afterwards.
		timer.cancel();
		timerTask.cancel();
		fluxSink.complete();
	}
}
