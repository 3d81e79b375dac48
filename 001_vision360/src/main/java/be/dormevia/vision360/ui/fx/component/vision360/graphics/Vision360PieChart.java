/*
 * Wraps a standard JavaFX PieChart, with slice labels but no legend, in the shared chart control.
 * Slices live in an observable list: addData inserts or updates slices by label, and because the
 * PieChart watches that list, changes appear without a refresh call.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.chart.PieChart;
import javafx.scene.layout.VBox;

public class Vision360PieChart extends Vision360BaseChart {

    private final ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList();

    private static final double DEFAULT_SIZE = 400D;

    private final PieChart pieChart = new PieChart(pieChartData);

    public Vision360PieChart() {
        // No legend is passed, so the inherited legend field is null here.
        super(null);
        this.pieChart.setMinWidth(DEFAULT_SIZE);
        this.pieChart.setMinHeight(DEFAULT_SIZE);
        this.pieChart.setMaxWidth(1000);
        this.pieChart.setLegendVisible(false);
        this.pieChart.setLabelsVisible(true);
        this.pieChart.setLabelLineLength(10);
        this.pieChart.setLegendSide(Side.BOTTOM);
        getChildren().add(new VBox(this.pieChart));
    }

    /**
     * Updates the value of the slice whose name equals the label. A new slice is appended only
     * when none matches, so repeating a label never adds a duplicate.
     */
    public void addData(final String label, final double value) {
        boolean foundMatchingData = false;
        for(final PieChart.Data data : pieChartData) {
            if (data.getName().equals(label)) {
                foundMatchingData = true;
                data.setPieValue(value);
                break;
            }
        }
        if (!foundMatchingData) {
            this.pieChartData.add(new PieChart.Data(label, value));
        }
    }

    public void setGraphTitle(final String title) {
        pieChart.setTitle(title);
    }

    /**
     * Left empty because the pie chart redraws itself when its data list changes.
     */
    @Override
    public void updateChart() {

    }

    public ObservableList<PieChart.Data> getPieChartData() {
        return pieChartData;
    }

    public PieChart getPieChart() {
        return pieChart;
    }
}
