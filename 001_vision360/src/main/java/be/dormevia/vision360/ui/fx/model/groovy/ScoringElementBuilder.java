/*
 * Gives calculer closures an if, else-if, else chain. The first si whose condition is true arms
 * useValue; the next alors writes its value and disarms; later si calls change nothing. sinon
 * writes only when no si was true. Example: si(false) alors 1, si(true) alors 2, sinon 0 sets 2.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import java.math.BigDecimal;

public class ScoringElementBuilder {

	private final ScoringElement scoringElement;

	private boolean useValue = false;

	private boolean conditionFound = false;

	ScoringElementBuilder(final ScoringElement scoringElement) {
		this.scoringElement = scoringElement;
	}

	public ScoringElementBuilder si(final boolean condition) {
		if (!conditionFound) {
			this.conditionFound = condition;
			this.useValue = condition;
		}
		return this;
	}

	public void alors(final int value) {
		alors(BigDecimal.valueOf(value));
	}

	public void alors(final BigDecimal value) {
		if (useValue) {
			scoringElement.setValue(value);
			useValue = false;
		}
	}

	public void sinon(final int value) {
		sinon(BigDecimal.valueOf(value));
	}

	public void sinon(final BigDecimal value) {
		if (!conditionFound) {
			scoringElement.setValue(value);
		}
	}

}
