/*
 * Holds the carriage-return line-feed separator as a shared constant.
 */
package be.dormevia.vision360.ui.fx.utils;

public class JavaFXStringUtils {
    /**
     * Line separator.
     */
    public static final String NEW_LINE_SEPARATOR = "\r\n";
}
