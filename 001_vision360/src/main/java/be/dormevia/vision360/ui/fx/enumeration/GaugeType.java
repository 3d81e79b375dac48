/*
 * Lists the two gauge styles, fuel and linear.
 */
package be.dormevia.vision360.ui.fx.enumeration;

public enum GaugeType {

	FUEL, LINEAR

}
