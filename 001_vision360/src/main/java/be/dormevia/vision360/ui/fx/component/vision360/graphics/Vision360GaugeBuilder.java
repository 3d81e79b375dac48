/*
 * A static factory for two preconfigured Medusa gauges; the private constructor keeps it from
 * being instantiated. Callers supply the title and unit and get back a built Gauge. Both gauges
 * share the same three coloured bands.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.GaugeBuilder;
import eu.hansolo.medusa.Section;

import javafx.geometry.Orientation;
import javafx.scene.paint.Color;

public class Vision360GaugeBuilder {

    private Vision360GaugeBuilder() {
        // Private constructor to prevent instantiation
    }

    /**
     * Simple-section skin, not animated, with a 100 by 100 preferred size. The bands colour 0 to
     * 33 crimson, 33 to 66 yellow and 66 to 100 lime.
     */
    public static Gauge buildFuelGauge(final String title, final String unit) {
        return GaugeBuilder.create()
            .skinType(Gauge.SkinType.SIMPLE_SECTION)
            .title(title)
            .unit(unit)
            .titleColor(Color.BLACK)
            .unitColor(Color.BLACK)
            .valueColor(Color.BLACK)
            .animated(false)
            .prefSize(100, 100)
            .sections(new Section(0, 33, Color.CRIMSON), new Section(33, 66, Color.YELLOW), new Section(66, 100, Color.LIME))
            .build();
    }

    /**
     * A horizontal linear skin with the same three bands shown, a light blue bar and a 200 by 150
     * preferred size.
     */
    public static Gauge buildLinearGauge(final String title, final String unit) {
        return GaugeBuilder.create()
            .skinType(Gauge.SkinType.LINEAR)
            .title(title)
            .unit(unit)
            .titleColor(Color.BLACK)
            .orientation(Orientation.HORIZONTAL)
            .sectionsVisible(true)
            .foregroundBaseColor(Color.BLACK)
            .barColor(Color.LIGHTSKYBLUE)
            .prefSize(200, 150)
            .sections(new Section(0, 33, Color.CRIMSON), new Section(33, 66, Color.YELLOW), new Section(66, 100, Color.LIME))
            .build();
    }

}
