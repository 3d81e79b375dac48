/*
 * Empty common supertype that the Graphique chart classes extend.
 */
package be.dormevia.vision360.ui.fx.model.groovy.chart;

public class Vision360Chart {
}
