/*
 * Unchecked exception built from a message, a cause or both, so callers need not declare it.
 */
package be.dormevia.vision360.ui.fx.exception;

public class InvalidStatusException extends RuntimeException {

	public InvalidStatusException(Throwable throwable) {
		super(throwable);
	}

	public InvalidStatusException(String message) {
		super(message);
	}

	public InvalidStatusException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
