/*
 * Wraps the curves passed to the constructor in a fixed-size list backed by the argument array, so
 * getCourbes cannot add or remove curves but reflects changes to that array.
 */
package be.dormevia.vision360.ui.fx.model.groovy.chart;

import be.dormevia.vision360.ui.fx.model.groovy.Vision360GroovyObject;

import java.util.Arrays;
import java.util.List;

public class Vision360GraphiqueLineaire extends Vision360Chart implements
        Vision360GroovyObject {

    private final List<Courbe> courbes;

    public Vision360GraphiqueLineaire(final Courbe... courbes) {
        this.courbes = Arrays.asList(courbes);
    }

    public List<Courbe> getCourbes() {
        return courbes;
    }

}
