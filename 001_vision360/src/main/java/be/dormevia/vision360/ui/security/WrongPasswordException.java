/*
 * Unchecked exception with no message or cause; only its type carries meaning.
 */
package be.dormevia.vision360.ui.security;

public class WrongPasswordException extends RuntimeException {
}
