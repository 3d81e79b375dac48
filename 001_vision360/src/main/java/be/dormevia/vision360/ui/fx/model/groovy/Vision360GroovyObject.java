package be.dormevia.vision360.ui.fx.model.groovy;

/**
 * Marker Interface for domain objects accessible via groovy
 */
public interface Vision360GroovyObject {}
