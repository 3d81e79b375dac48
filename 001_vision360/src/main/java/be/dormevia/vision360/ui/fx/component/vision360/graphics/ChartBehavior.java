/*
 * A minimal BehaviorBase for Vision360BaseChart, built on JavaFX's internal behaviour API;
 * getInputMap returns null instead of an input map.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import com.sun.javafx.scene.control.behavior.BehaviorBase;
import com.sun.javafx.scene.control.inputmap.InputMap;

public class ChartBehavior extends BehaviorBase {

    public ChartBehavior(final Vision360BaseChart control) {
        super(control);
    }

    @Override
    @SuppressWarnings("removal")
    public InputMap getInputMap() {
        return null;
    }
}
