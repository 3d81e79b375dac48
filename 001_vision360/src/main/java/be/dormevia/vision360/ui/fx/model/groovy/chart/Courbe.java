/*
 * Pairs a curve's name with its points, mapping an integer x to a BigDecimal y; the map passed in
 * is kept and returned as is, so later changes to it show through.
 */
package be.dormevia.vision360.ui.fx.model.groovy.chart;

import java.math.BigDecimal;
import java.util.Map;

public class Courbe {

	private final String nomDeLaCourbe;

	private final Map<Integer, BigDecimal> coordonees;

	public Courbe(String nomDeLaCourbe, Map<Integer, BigDecimal> coordonees) {
		this.nomDeLaCourbe = nomDeLaCourbe;
		this.coordonees = coordonees;
	}

	public String getNomDeLaCourbe() {
		return nomDeLaCourbe;
	}

	public Map<Integer, BigDecimal> getCoordonees() {
		return coordonees;
	}

}
