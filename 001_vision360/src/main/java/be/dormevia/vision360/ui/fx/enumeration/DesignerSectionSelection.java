/*
 * Names the three designer sections, each carrying a French display label that getLabel returns.
 */
package be.dormevia.vision360.ui.fx.enumeration;

public enum DesignerSectionSelection {

	THEMES("Thèmes et questions"),
	STUDY_TYPES("Types d'études"),
	REF_DATA("Listes de codes")
	;

	private String label;

	DesignerSectionSelection(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
