package be.dormevia.vision360.commons.entity;

/**
 * Base theme API.
 *
 */
public interface BaseTheme extends Positioned {

    /**
     * Getter for the name of a theme.
     *
     * @return The name of the theme.
     */
    String getName();

    /**
     * Getter for the display name of a theme.
     *
     * @return The display name of the theme.
     */
    String getDisplayName();
}
