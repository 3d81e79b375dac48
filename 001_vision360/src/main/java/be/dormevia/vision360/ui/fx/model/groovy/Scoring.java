/*
 * Runs a Groovy closure at construction with this object as delegate, so the script's pour calls
 * register ScoringElements; resultatSur then scales the summed values to a requested total. pour
 * tracks a fresh element only when every required value is non-null. Otherwise it returns the
 * shared ignored element, which is never added here and so counts in neither sum.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import groovy.lang.Closure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scoring implements Vision360GroovyObject {

	private List<ScoringElement> elements = new ArrayList<>();

	public Scoring(final Closure closure) {
		closure.setDelegate(this);
		closure.call();
	}

	public ScoringElement pour(final Object requiredElement) {
		return pour(Collections.singletonList(requiredElement));
	}

	public ScoringElement pour(final List<?> requiredElements) {
		if (hasRequirements(requiredElements)) {
			final ScoringElement elem = new ScoringElement();
			elements.add(elem);
			return elem;
		}

		return ScoringElement.IGNORED_ELEMENT;
	}

	private boolean hasRequirements(final List<?> requiredElements) {
		for (final Object el : requiredElements) {
			if (isNotAValue(el)) {
				return false;
			}
		}

		return true;
	}

	private boolean isNotAValue(final Object e) {
		return e == null;
	}

	public BigDecimal resultatSur(final int finalTotal) {
		return resultatSur(BigDecimal.valueOf(finalTotal));
	}

	public BigDecimal resultatSur(final BigDecimal finalTotal) {
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal sum = BigDecimal.ZERO;

		for (final ScoringElement next : elements) {
			if (!next.isIgnored()) {
				total = total.add(next.getTotal());
				sum = sum.add(next.getValue());
			}
		}

		// With no counted elements, or totals summing to zero, zero is returned instead of
		// dividing by zero.
		if (BigDecimal.ZERO.compareTo(total) == 0) {
			return BigDecimal.ZERO;
		}

		// Example: values 3 of 5 and 2 of 5 give sum 5 and total 10; for finalTotal 20 this
		// returns 5*20/10 = 10.0, kept to one decimal with exact halves rounded down.
		return sum.multiply(finalTotal).divide(total, 1, RoundingMode.HALF_DOWN);
	}

}
