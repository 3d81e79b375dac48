/*
 * Pairs six named palette entries with fixed, fully opaque JavaFX RGB colours, which getColor
 * returns.
 */
package be.dormevia.vision360.ui.fx.enumeration;

import javafx.scene.paint.Color;

public enum Vision360FxColor {

	LIGHT_GREY(Color.rgb(210, 210, 210)),
	LIGHT_GREEN(Color.rgb(150, 215, 140)),
	DARK_GREEN(Color.rgb(71, 111, 77)),
	ORANGE(Color.rgb(255, 190, 14)),
	RED(Color.rgb(255, 100, 100)),
	DARK_GREY(Color.rgb(66, 66, 66))
	;

	private final Color color;

	Vision360FxColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
