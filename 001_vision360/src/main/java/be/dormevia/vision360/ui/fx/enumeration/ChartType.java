/*
 * Lists the three chart styles: linear, radar and pie.
 */
package be.dormevia.vision360.ui.fx.enumeration;

public enum ChartType {

	LINEAR,
	RADAR,
	PIE
}
