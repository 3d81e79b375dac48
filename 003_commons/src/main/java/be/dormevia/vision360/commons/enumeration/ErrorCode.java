/*
 * Lists error categories. fromValue maps a name to its constant and falls back to GENERIC_FAILURE
 * for an unknown or null name, so it never returns null.
 */
package be.dormevia.vision360.commons.enumeration;

public enum ErrorCode {

	COMMUNICATION_ERROR,
	UNAUTHORIZED,
	GENERIC_FAILURE,
	DATA_UPDATED_IN_OTHER_SESSION,
	ENTITY_NOT_FOUND,
	DRAFT_ALREADY_EXISTS,
	INVALID_STATUS,
	INVALID_VALUE,
	INVALID_AUTHOR,
	INVALID_VERSION,
	INVALID_USER;

	public static ErrorCode fromValue(String name) {
		for (ErrorCode result : ErrorCode.values()) {
			if (result.toString().equals(name)) {
				return result;
			}
		}
		return GENERIC_FAILURE;
	}

}
