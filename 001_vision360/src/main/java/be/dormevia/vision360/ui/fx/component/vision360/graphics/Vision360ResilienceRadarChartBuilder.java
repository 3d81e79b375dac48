/*
 * Gathers an observed and a self-assessed score for each of five themes and draws them as two
 * overlapping radar polygons in a Vision360ResilienceRadarChart. Each with method stores one score
 * and returns the builder for chaining. Null arguments are ignored, so any score never set stays
 * at zero. build() makes a two-entry legend, turns the ten scores into two five-item series
 * ordered like the category list, and wraps them in a YPane and a YChart.
 */
package be.dormevia.vision360.ui.fx.component.vision360.graphics;

import eu.hansolo.fx.charts.Category;
import eu.hansolo.fx.charts.ChartType;
import eu.hansolo.fx.charts.YChart;
import eu.hansolo.fx.charts.YPane;
import eu.hansolo.fx.charts.data.YChartItem;
import eu.hansolo.fx.charts.series.YSeries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

public class Vision360ResilienceRadarChartBuilder {

    /**
     * Shared by every chart this class builds; the order of these five axes must match the item
     * order in both value lists in build().
     */
    private static final List<Category> categories = new ArrayList<>(List.of(
            new Category("Note stratégique"),
            new Category("Note technique"),
            new Category("Note économique"),
            new Category("Note sociale"),
            new Category("Note environement")));

    /**
     * All ten scores start at zero, so build() can call doubleValue() on each without a null
     * check.
     */
    private BigDecimal strategicObserved = BigDecimal.ZERO;
    private BigDecimal strategicAutoEvaluated = BigDecimal.ZERO;

    private BigDecimal technicObserved = BigDecimal.ZERO;
    private BigDecimal technicAutovaluated = BigDecimal.ZERO;

    private BigDecimal economicObserved = BigDecimal.ZERO;
    private BigDecimal economicAutoEvaluated = BigDecimal.ZERO;

    private BigDecimal socialObserved = BigDecimal.ZERO;
    private BigDecimal socialAutoEvaluated = BigDecimal.ZERO;

    private BigDecimal envObserved = BigDecimal.ZERO;
    private BigDecimal envAutoEvaluated = BigDecimal.ZERO;

    private static final ChartType CHART_TYPE = ChartType.RADAR_POLYGON;

    /**
     * With alpha 0.5 and 0.4, both polygons stay see-through, so the other one remains visible
     * where they overlap; the legend swatches reuse these colours.
     */
    private static final Color TRANSPARENT_RED = Color.rgb(255, 0, 0, 0.5);
    private static final Color TRANSPARENT_BLUE = Color.rgb(0, 0, 255, 0.4);

    public static Vision360ResilienceRadarChartBuilder create() {
        return new Vision360ResilienceRadarChartBuilder();
    }

    public Vision360ResilienceRadarChartBuilder withStrategicObserved(final BigDecimal strategicObserved) {
        // A null argument keeps the current value instead of clearing it; every setter below
        // follows the same rule.
        if (strategicObserved != null) this.strategicObserved = strategicObserved;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withStrategicAutoEvaluated(final BigDecimal strategicAutoEvaluated) {
        if (strategicAutoEvaluated != null) this.strategicAutoEvaluated = strategicAutoEvaluated;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withTechnicObserved(final BigDecimal technicObserved) {
        if (technicObserved != null) this.technicObserved = technicObserved;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withTechnicAutovaluated(final BigDecimal technicAutovaluated) {
        if (technicAutovaluated != null) this.technicAutovaluated = technicAutovaluated;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withEconomicObserved(final BigDecimal economicObserved) {
        if (economicObserved != null) this.economicObserved = economicObserved;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withEconomicAutoEvaluated(final BigDecimal economicAutoEvaluated) {
        if (economicAutoEvaluated != null) this.economicAutoEvaluated = economicAutoEvaluated;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withSocialObserved(final BigDecimal socialObserved) {
        if (socialObserved != null) this.socialObserved = socialObserved;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withSocialAutoEvaluated(final BigDecimal socialAutoEvaluated) {
        if (socialAutoEvaluated != null) this.socialAutoEvaluated = socialAutoEvaluated;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withEnvObserved(final BigDecimal envObserved) {
        if (envObserved != null) this.envObserved = envObserved;
        return this;
    }

    public Vision360ResilienceRadarChartBuilder withEnvAutoEvaluated(final BigDecimal envAutoEvaluated) {
        if (envAutoEvaluated != null) this.envAutoEvaluated = envAutoEvaluated;
        return this;
    }

    public Vision360ResilienceRadarChart build() {

        final HBox legendeContent = new HBox(10);
        legendeContent.setAlignment(Pos.CENTER);

        // A red swatch for the observed series and a blue one for the self-assessment, each a
        // 30-pixel line.
        final Line redLine = new Line();
        redLine.setStrokeWidth(4);
        redLine.setStroke(TRANSPARENT_RED);
        redLine.setStartX(30);

        final Line blueLine = new Line();
        blueLine.setStrokeWidth(4);
        blueLine.setStroke(TRANSPARENT_BLUE);
        blueLine.setStartX(30);

        final Label observedLabel = new Label("Observé");
        observedLabel.setStyle("-fx-text-fill: #424242");

        final Label autoEvaluatedLabel = new Label("Auto-évaluation");
        autoEvaluatedLabel.setStyle("-fx-text-fill: #424242");

        legendeContent.getChildren().addAll(redLine, observedLabel, blueLine, autoEvaluatedLabel);

        // Items carry only a value and an empty label; their position in the list decides which
        // category axis they sit on.
        final List<YChartItem> observedValues = new ArrayList<>(List.of(
                new YChartItem(strategicObserved.doubleValue(), ""),
                new YChartItem(technicObserved.doubleValue(), ""),
                new YChartItem(economicObserved.doubleValue(), ""),
                new YChartItem(socialObserved.doubleValue(), ""),
                new YChartItem(envObserved.doubleValue(), "")));

        final List<YChartItem> autoEvaluatedValues = new ArrayList<>(List.of(
                new YChartItem(strategicAutoEvaluated.doubleValue(), ""),
                new YChartItem(technicAutovaluated.doubleValue(), ""),
                new YChartItem(economicAutoEvaluated.doubleValue(), ""),
                new YChartItem(socialAutoEvaluated.doubleValue(), ""),
                new YChartItem(envAutoEvaluated.doubleValue(), "")));

        // Observed scores use the semi-transparent red and self-assessed ones the blue, both as
        // radar polygons with wrapping enabled.
        YSeries<YChartItem> observedValuesSeries = new YSeries<>(observedValues, CHART_TYPE, TRANSPARENT_RED, Color.TRANSPARENT);
        observedValuesSeries.setWithWrapping(true);

        YSeries<YChartItem> autoEvaluatedValuesSeries = new YSeries<>(autoEvaluatedValues, CHART_TYPE, TRANSPARENT_BLUE, Color.TRANSPARENT);
        autoEvaluatedValuesSeries.setWithWrapping(true);

        // The observed series is passed first, then the self-assessed one.
        final YPane<YChartItem> yPane = new YPane<>(categories, observedValuesSeries, autoEvaluatedValuesSeries);

        final YChart<YChartItem> chart = new YChart<>(yPane);

        return new Vision360ResilienceRadarChart(legendeContent,chart);
    }
}
