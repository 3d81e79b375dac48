/*
 * Defines the two scopes a study can have, with no labels or lookup helper.
 */
package be.dormevia.vision360.commons.enumeration;

public enum StudyScope {

	AUDIT,
	ADMIN_TEST;
}
