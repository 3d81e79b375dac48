/*
 * Holds a prebuilt hansolo XYChart below its legend in a vertical box with 10-pixel spacing, with
 * a minimum size of 650 by 450. updateChart simply asks that chart to refresh.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import eu.hansolo.fx.charts.XYChart;
import eu.hansolo.fx.charts.data.XYChartItem;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class Vision360FinancialChart extends Vision360BaseChart {

    final private XYChart<XYChartItem> chart;

    public Vision360FinancialChart(final HBox legend, final XYChart<XYChartItem> chart) {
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

    public XYChart<XYChartItem> getChart() {
        return chart;
    }
}
