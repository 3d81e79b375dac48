package be.dormevia.vision360.ui.fx.executor;

import java.util.function.Consumer;
import java.util.function.Supplier;

import reactor.core.publisher.FluxSink;

/**
 * Only the first sink passed in is kept and driven by start(). Any later sink receives just the
 * last value once, or nothing when none has been produced yet.
 */
abstract class GenericFluxSink<T> implements Consumer<FluxSink<T>> {

	protected FluxSink<T> fluxSink;
	protected Supplier<T> supplier;
	/**
	 * Stays null until the supplier has produced a value.
	 */
	protected T lastValue;

	@Override
	public void accept(FluxSink<T> fluxSink) {

		if (this.fluxSink == null) {
			this.fluxSink = fluxSink;
			start(supplier);
		} else if (lastValue != null) {
			fluxSink.next(lastValue);
		}

	}

	public abstract void start(Supplier<T> supplier);

	public abstract void stop();

}
