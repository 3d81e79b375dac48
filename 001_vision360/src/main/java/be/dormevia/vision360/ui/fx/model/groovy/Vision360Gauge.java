package be.dormevia.vision360.ui.fx.model.groovy;

import java.math.BigDecimal;

/**
 * What the formula of a gauge question returns. Scripts build it with
 * new Vision360Gauge(min, max, valeur, symmetric, titre, unite); a value may be null when the study
 * variable it comes from is not answered.
 */
public class Vision360Gauge implements Vision360GroovyObject {

	private final BigDecimal min;

	private final BigDecimal max;

	private final BigDecimal value;

	private final boolean symmetric;

	private final String title;

	private final String unit;

	public Vision360Gauge(BigDecimal min, BigDecimal max, BigDecimal value, boolean symmetric, String title, String unit) {
		this.min = min;
		this.max = max;
		this.value = value;
		this.symmetric = symmetric;
		this.title = title;
		this.unit = unit;
	}

	public Vision360Gauge(double min, double max, double value, boolean symmetric, String title, String unit) {
		this(BigDecimal.valueOf(min), BigDecimal.valueOf(max), BigDecimal.valueOf(value), symmetric, title, unit);
	}

	public BigDecimal getMin() {
		return min;
	}

	public BigDecimal getMax() {
		return max;
	}

	public BigDecimal getValue() {
		return value;
	}

	public boolean isSymmetric() {
		return symmetric;
	}

	public String getTitle() {
		return title;
	}

	public String getUnit() {
		return unit;
	}
}
