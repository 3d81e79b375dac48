/*
 * An abstract control shared by the dashboard charts. It tags itself with the chart style classes,
 * serves a classpath stylesheet as its user-agent stylesheet, keeps the legend box passed in by
 * the subclass, and makes each subclass define updateChart.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import javafx.scene.control.Control;
import javafx.scene.layout.HBox;

@SuppressWarnings({"removal", "serial"})
public abstract class Vision360BaseChart extends Control {

    // May be null, since the pie chart passes no legend.
    final protected HBox legend;

    protected Vision360BaseChart(final HBox legend) {
        super();
        getStyleClass().add("vision360-chart");
        getStyleClass().add("default-color0"+".chart-pie");
        getStyleClass().add("default-color1"+".chart-pie");
        getStyleClass().add("default-color2"+".chart-pie");
        getStyleClass().add("default-color3"+".chart-pie");
        getStyleClass().add("default-color4"+".chart-pie");
        getStyleClass().add("chart-pie-label-line");
        this.legend = legend;
    }

    @Override
    public String getUserAgentStylesheet() {
        // The path is absolute on the classpath, so it does not depend on this class's package.
        return Vision360BaseChart.class.getResource("/be/dormevia/vision360/ui/fx/vision360-component/graphics/chart-style.css").toExternalForm();
    }

    public abstract void updateChart();
}
