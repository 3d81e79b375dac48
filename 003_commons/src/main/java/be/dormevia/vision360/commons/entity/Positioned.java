package be.dormevia.vision360.commons.entity;

/**
 * Positioned API.
 *
 */
public interface Positioned {

    /**
     * Getter for the position of an element.
     *
     * @return The position of the element.
     */
    Integer getPosition();
}
