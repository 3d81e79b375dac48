/*
 * Holds a hansolo YChart below its legend in a vertical box with 10-pixel spacing, with a minimum
 * size of 650 by 450. The constructor is protected, so instances come from the builder in this
 * package.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import eu.hansolo.fx.charts.YChart;
import eu.hansolo.fx.charts.data.YChartItem;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class Vision360ResilienceRadarChart extends Vision360BaseChart {

    final private YChart<YChartItem> chart;

    protected Vision360ResilienceRadarChart(final HBox legend, final YChart<YChartItem> chart) {
        super(legend);
        this.chart = chart;
        this.chart.setMinWidth(650);
        this.chart.setMinHeight(450);
        getChildren().add(new VBox(10.0, legend, chart));
    }

    @Override
    public void updateChart() {
        this.chart.refresh();
    }

    public YChart<YChartItem> getChart() {
        return chart;
    }
}
