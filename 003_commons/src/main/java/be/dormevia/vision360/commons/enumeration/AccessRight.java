/*
 * Defines two access levels, each with a display label. fromValue turns a constant name back into
 * its value.
 */
package be.dormevia.vision360.commons.enumeration;

public enum AccessRight {

	READ_ONLY("Lecture seule"), 
	READ_WRITE("Lecture et écriture");

	@SuppressWarnings("unused")
	private final String label;
	
	private AccessRight(String label) {
		this.label = label;
	}
	
	/**
	 * The lookup matches on name(), because toString is overridden to return it. An unknown or
	 * null name yields null.
	 */
	public static AccessRight fromValue(String name) {
		for (AccessRight result : AccessRight.values()) {
			if (result.toString().equals(name)) {
				return result;
			}
		}
		return null;
	}

	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return name();
	}
	
}
