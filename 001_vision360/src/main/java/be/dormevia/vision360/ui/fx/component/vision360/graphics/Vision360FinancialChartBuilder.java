/*
 * Collects named, coloured series of (offset, amount) pairs and turns them into a
 * Vision360FinancialChart based on the hansolo XYChart. The with methods only fill the data map
 * and set the reference date. build() walks the map once: for each entry it adds a legend swatch
 * and label, and a smoothed line series when the entry has at least two usable points, while
 * tracking the overall lowest and highest amount. Those extremes size the vertical axis, the
 * reference date labels the horizontal one, and both axes, a dashed grid and the series are
 * assembled into the chart.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import eu.hansolo.fx.charts.Axis;
import eu.hansolo.fx.charts.AxisBuilder;
import eu.hansolo.fx.charts.AxisType;
import eu.hansolo.fx.charts.ChartType;
import eu.hansolo.fx.charts.Grid;
import eu.hansolo.fx.charts.GridBuilder;
import eu.hansolo.fx.charts.Position;
import eu.hansolo.fx.charts.XYChart;
import eu.hansolo.fx.charts.XYPane;
import eu.hansolo.fx.charts.data.XYChartItem;
import eu.hansolo.fx.charts.series.XYSeries;
import eu.hansolo.fx.charts.series.XYSeriesBuilder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.apache.commons.lang3.tuple.Pair;

public class Vision360FinancialChartBuilder {

    /**
     * The day, month and two-digit year pattern used for every category label on the horizontal
     * axis.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yy");

    /**
     * Keyed by series name and stroke colour together, so the same name with another colour makes
     * a second series, while repeating both replaces the earlier list. As a HashMap it has no
     * fixed order, so the legend and series order need not follow the order of the with calls.
     */
    private final Map<Pair<String, Color>, List<Pair<Integer, BigDecimal>>> data = new HashMap<>();
    /**
     * Defaults to the day the builder is created; axis labels are computed from it only in
     * build().
     */
    private LocalDate referenceDate = LocalDate.now();

    public static Vision360FinancialChartBuilder create() {
        return new Vision360FinancialChartBuilder();
    }

    public Vision360FinancialChartBuilder withReferenceDate(final LocalDate referenceDate) {
        this.referenceDate = referenceDate;
        return this;
    }

    public Vision360FinancialChartBuilder withDataSerie(final String serieName, final Color strokeColor, final List<Pair<Integer, BigDecimal>> data) {
        this.data.put(Pair.of(serieName, strokeColor), data);
        return this;
    }

    /**
     * Same as withDataSerie but with a fixed series name; withAmortissements and withAnnuites work
     * the same way.
     */
    public Vision360FinancialChartBuilder withEBE(final Color strokeColor, final List<Pair<Integer, BigDecimal>> data) {
        this.data.put(Pair.of("EBE", strokeColor), data);
        return this;
    }

    public Vision360FinancialChartBuilder withAmortissements(final Color strokeColor, final List<Pair<Integer, BigDecimal>> data) {
        this.data.put(Pair.of("Amortissements", strokeColor), data);
        return this;
    }

    public Vision360FinancialChartBuilder withAnnuites(final Color strokeColor, final List<Pair<Integer, BigDecimal>> data) {
        this.data.put(Pair.of("Annuités", strokeColor), data);
        return this;
    }

    public Vision360FinancialChart build() {
        // Starting at 0 and 10, the bounds can only widen, so the vertical axis always covers at
        // least 0 to 10, even with no data.
        BigDecimal minValue = BigDecimal.ZERO;
        BigDecimal maxValue = BigDecimal.TEN;

        final HBox legendeContent = new HBox(10);
        legendeContent.setAlignment(Pos.CENTER);

        // Used both as the axis thickness and as the anchor offset that keeps the two axes from
        // overlapping in the bottom-left corner.
        final Double AXIS_WIDTH = 25D;

        final Collection<XYSeries> series = new ArrayList<>();
        for (Pair<String, Color> dataKeyPair : data.keySet()) {

            // The legend swatch is a line from x 30 back to 0, so 30 pixels long in the series
            // colour. It is added for every entry, even one whose series is later dropped.
            final Line couloredLine = new Line();
            couloredLine.setStrokeWidth(4);
            couloredLine.setStroke(dataKeyPair.getValue());
            couloredLine.setStartX(30);

            final Label legend = new Label(dataKeyPair.getKey());
            legend.setStyle("-fx-text-fill: #424242");
            legendeContent.getChildren().addAll(couloredLine,legend);

            final List<Pair<Integer, BigDecimal>> dataValueList = data.get(dataKeyPair);
            final List<XYChartItem> items = new ArrayList<>();
            for (Pair<Integer, BigDecimal> dataValue : dataValueList) {
                // Pairs missing either the offset or the amount are skipped and affect neither the
                // bounds nor the series.
                if (dataValue.getKey() != null && dataValue.getValue() != null) {

                    if (dataValue.getValue().compareTo(minValue) < 0) minValue = dataValue.getValue();
                    if (dataValue.getValue().compareTo(maxValue) > 0) maxValue = dataValue.getValue();

                    // Offsets are shifted by 5, so keys -4 through 6 land on x values 1 through
                    // 11, the configured range of the bottom axis; for example, a key of 0 becomes
                    // x = 5.
                    items.add(new XYChartItem(dataValue.getKey() + 5, dataValue.getValue().doubleValue()));
                }

            }

            // A series needs two or more valid points; with fewer it is left out of the chart,
            // although its legend entry stays.
            if (!items.isEmpty() && items.size() >= 2) {
                final XYSeries xySeries = XYSeriesBuilder.create()
                        .items(items)
                        .chartType(ChartType.SMOOTH_LINE)
                        .stroke(dataKeyPair.getValue())
                        .symbolFill(dataKeyPair.getValue())
                        .symbolSize(5)
                        .strokeWidth(3)
                        .symbolsVisible(true)
                        .build();

                series.add(xySeries);
            }
        }

        // Eleven categories: an empty one, then the reference date from four years back to five
        // years ahead, one per year.
        final Axis xAxisBottom = AxisBuilder.create(Orientation.HORIZONTAL, Position.BOTTOM)
                .type(AxisType.TEXT)
                .prefHeight(AXIS_WIDTH)
                .categories("",
                        dateFormatter.format(referenceDate.minusYears(4)),
                        dateFormatter.format(referenceDate.minusYears(3)),
                        dateFormatter.format(referenceDate.minusYears(2)),
                        dateFormatter.format(referenceDate.minusYears(1)),
                        dateFormatter.format(referenceDate.minusYears(0)),
                        dateFormatter.format(referenceDate.plusYears(1)),
                        dateFormatter.format(referenceDate.plusYears(2)),
                        dateFormatter.format(referenceDate.plusYears(3)),
                        dateFormatter.format(referenceDate.plusYears(4)),
                        dateFormatter.format(referenceDate.plusYears(5)))
                .minValue(1)
                .maxValue(11)
                .autoScale(true)
                .axisColor(Color.web("#85949B"))
                .tickLabelColor(Color.web("#85949B"))
                .tickMarkColor(Color.web("#85949B"))
                .autoFontSize(false)
                .tickLabelFontSize(12)
                .build();
        AnchorPane.setBottomAnchor(xAxisBottom, 0D);
        AnchorPane.setLeftAnchor(xAxisBottom, AXIS_WIDTH);
        AnchorPane.setRightAnchor(xAxisBottom, AXIS_WIDTH);

        // Both bounds are padded by a tenth of their size. With a minimum of -200 and a maximum of
        // 500 the axis runs from -220 to 550; with no data it runs from 0 to 11.
        final Axis yAxisLeft = AxisBuilder.create(Orientation.VERTICAL, Position.LEFT)
                .type(AxisType.LINEAR)
                .prefWidth(AXIS_WIDTH)
                .minValue(minValue.doubleValue() - Math.abs(minValue.doubleValue()) * 10 / 100)
                .maxValue(maxValue.doubleValue() + (maxValue.doubleValue()) * 10 / 100)
                .autoScale(true)
                .axisColor(Color.web("#85949B"))
                .tickLabelColor(Color.web("#85949B"))
                .tickMarkColor(Color.web("#85949B"))
                .autoFontSize(false)
                .tickLabelFontSize(12)
                .build();
        AnchorPane.setTopAnchor(yAxisLeft, 0D);
        AnchorPane.setBottomAnchor(yAxisLeft, AXIS_WIDTH);
        AnchorPane.setLeftAnchor(yAxisLeft, 0D);

        // Only the major grid lines stay visible, drawn with dashes and gaps of 4 each.
        final Grid grid = GridBuilder.create(xAxisBottom, yAxisLeft)
                .gridLinePaint(Color.web("#384C57"))
                .minorHGridLinesVisible(false)
                .mediumHGridLinesVisible(false)
                .minorVGridLinesVisible(false)
                .mediumVGridLinesVisible(false)
                .gridLineDashes(4, 4)
                .build();

        // Only the series that passed the two-point check reach the pane, in the map's iteration
        // order.
        final XYPane<XYChartItem> xyPane = new XYPane<>(series.toArray(new XYSeries[series.size()]));

        final XYChart<XYChartItem> chart = new XYChart<>(xyPane, grid, yAxisLeft, xAxisBottom);

        return new Vision360FinancialChart(legendeContent, chart);
    }
}
