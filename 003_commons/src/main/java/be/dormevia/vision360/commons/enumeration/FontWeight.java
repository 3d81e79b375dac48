/*
 * Defines four font weights, each pairing a display label with a font family name.
 */
package be.dormevia.vision360.commons.enumeration;

public enum FontWeight {

	LIGHT("Fine","Quicksand Light"),
	REGULAR("Normal","Quicksand"),
	SEMI_BOLD("Semi-gras","Quicksand SemiBold"),
	BOLD("Gras","Quicksand Bold");
	
	private final String label;
	
	private final String value;
	
	private FontWeight(String label, String value) {
		this.label = label;
		this.value = value;
	}
	
	
	/**
	 * Looks up by the font family value, not by constant name. "Quicksand Bold" gives BOLD, "BOLD"
	 * gives null, and so does any other unmatched text.
	 */
	public static FontWeight fromValue(String str) {
		for (FontWeight weight : FontWeight.values()) {
			if (weight.value.equals(str)) {
				return weight;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getValue() {
		return value;
	}
}
