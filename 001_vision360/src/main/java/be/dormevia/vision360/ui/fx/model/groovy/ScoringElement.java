/*
 * Holds one criterion's maximum, set by sur, and its earned value, set when calculer runs a
 * closure against a ScoringElementBuilder bound to this element. An unset total or value reads as
 * zero. The shared IGNORED_ELEMENT is flagged ignored and overrides calculer to skip the closure,
 * so scripts can keep chaining calls on it.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import groovy.lang.Closure;
import groovy.lang.DelegatesTo;

import java.math.BigDecimal;

public class ScoringElement {

	static final ScoringElement IGNORED_ELEMENT = new ScoringElement(
			true) {
		@Override
		public void calculer(Closure eval) {
		}
	};

	private final boolean ignored;
	private BigDecimal total;

	private BigDecimal value;

	public ScoringElement() {
		this(false);
	}

	private ScoringElement(final boolean ignored) {
		this.ignored = ignored;
	}

	public ScoringElement sur(final int total) {
		return sur(BigDecimal.valueOf(total));
	}

	public ScoringElement sur(final BigDecimal total) {
		this.total = total;
		return this;
	}

	public void calculer(
			final @DelegatesTo(strategy = Closure.DELEGATE_ONLY, value = ScoringElementBuilder.class) Closure eval) {
		final ScoringElementBuilder builder = new ScoringElementBuilder(this);
		eval.setDelegate(builder);
		eval.call();
	}

	boolean isIgnored() {
		return ignored;
	}

	/**
	 * The zero default lets an element with no sur still be added into Scoring's totals.
	 */
	BigDecimal getTotal() {
		return total != null ? total : BigDecimal.ZERO;
	}

	BigDecimal getValue() {
		return value != null ? value : BigDecimal.ZERO;
	}

	void setValue(BigDecimal value) {
		this.value = value;
	}

	void setValue(int value) {
		setValue(BigDecimal.valueOf(value));
	}

}
