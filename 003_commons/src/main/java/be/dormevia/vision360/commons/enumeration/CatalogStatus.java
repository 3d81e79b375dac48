/*
 * Defines two catalog states, each with a display label. fromValue looks a state up by its exact
 * constant name and returns null when nothing matches.
 */
package be.dormevia.vision360.commons.enumeration;

public enum CatalogStatus {

	DRAFT("Brouillon"),
	FINAL("Final");
	
	private String label;
	
	private CatalogStatus(String label) {
		this.label = label;
	}
	
	public static CatalogStatus fromValue(String str) {
		for (CatalogStatus status : CatalogStatus.values()) {
			if (status.toString().equals(str)) {
				return status;
			}
		}
		return null;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
}
