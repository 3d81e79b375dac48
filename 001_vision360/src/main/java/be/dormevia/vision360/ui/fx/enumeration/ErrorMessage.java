package be.dormevia.vision360.ui.fx.enumeration;

/**
 * Error messages of the editors; each message is the French text shown to the user.
 */
public enum ErrorMessage {

	FIELD_IS_MANDATORY("Ce champ est obligatoire"),
	VARIABLE_NAME_SHOULD_BE_UNIQUE("Ce nom de variable est déjà utilisé dans le catalogue")
	;

	private String message;

	ErrorMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
