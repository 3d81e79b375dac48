/*
 * A bare SkinBase for Vision360BaseChart that adds no nodes or layout of its own.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import javafx.scene.control.SkinBase;

public class ChartSkin extends SkinBase<Vision360BaseChart> {

    public ChartSkin(final Vision360BaseChart control) {
        super(control);
    }
}
