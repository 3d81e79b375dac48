/*
 * Collects labelled values for a chart, converting BigDecimal inputs to double, along with a title
 * set by either titre or setTitle. ajouterDonnee appends in call order and keeps duplicate labels
 * as separate entries.
 */
package be.dormevia.vision360.ui.fx.model.groovy.chart;

import be.dormevia.vision360.ui.fx.model.groovy.Vision360GroovyObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class Vision360GraphiqueCamembert extends Vision360Chart implements
		Vision360GroovyObject {

	private List<Pair<String, Double>> data = new ArrayList<>();

	private String title;

	public void ajouterDonnee(final String label, final double value) {
		data.add(Pair.of(label, value));
	}

	public void ajouterDonnee(final String label, final BigDecimal value) {
		// A null BigDecimal throws NullPointerException here.
		data.add(Pair.of(label, value.doubleValue()));
	}

	public void titre(final String title) {
		this.title = title;
	}

	public List<Pair<String, Double>> getData() {
		return data;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Replaces the list itself; later ajouterDonnee calls append to the list given here.
	 */
	public void setData(final List<Pair<String, Double>> data) {
		this.data = data;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

}
