/*
 * Renders a computed study answer as a line, radar or pie chart, with the kind fixed at
 * construction. initialize prepares the builder or pie chart for that kind. setResponse then draws
 * the current value and listens to the answer's value, so each new value is redrawn through the
 * matching updateValues overload. Line and radar redraws build a new chart node and swap it into
 * graphContainer through displayChart, while the pie changes the data of its existing chart in
 * place. saveHandler does nothing, since the chart only shows values.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360BaseChart;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360FinancialChartBuilder;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360PieChart;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360ResilienceRadarChartBuilder;
import be.dormevia.vision360.ui.fx.enumeration.ChartType;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Courbe;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueCamembert;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueLineaire;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Vision360GraphiqueRadar;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartResponseComponent extends ResponseComponent<FormulaStudyResponseFx, Vision360BaseChart> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartResponseComponent.class);

    /**
     * Set once in the constructor. It decides which builder initialize creates and which value
     * type setResponse casts to.
     */
    private final ChartType chartType;
    /**
     * Only stored and returned for callers; nothing in this class reads it.
     */
    private QuestionType questionType;
    /**
     * The chart node currently shown. Each line or radar redraw replaces it, while PIE creates it
     * once.
     */
    private Vision360BaseChart chart;
    private Vision360FinancialChartBuilder linearChartBuilder;
    private Vision360ResilienceRadarChartBuilder radarChartBuilder;
    /**
     * Kept in fields because a JavaFX binding is referenced only weakly by the properties it
     * observes, so an unreferenced binding could be collected and stop triggering redraws.
     */
    private ObjectBinding<Vision360GraphiqueLineaire> linearGraphBinding;
    private ObjectBinding<Vision360GraphiqueRadar> radarGraphBinding;
    private ObjectBinding<Vision360GraphiqueCamembert> pieChartBinding;

    @FXML
    private AnchorPane graphContainer;

    public ChartResponseComponent(ChartType chartType) {
        this.chartType = chartType;
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/graph-response.fxml");
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        // Initialize only what's needed
        switch (chartType) {
            case LINEAR:
                linearChartBuilder = Vision360FinancialChartBuilder.create();
                break;
            case RADAR:
                // Unlike the line builder, the radar builder is created once and reused; each
                // redraw sets all ten axes again before build.
                radarChartBuilder = Vision360ResilienceRadarChartBuilder.create();
                break;
            case PIE:
                // PIE creates the only chart node it will use and shows it at once, and later
                // values change just its data.
                chart = new Vision360PieChart();
                displayChart();
            default:
                break;
        }
    }

    @Override
    public FormulaStudyResponseFx getResponse() {
        return studyResponseFx.get() != null ? (FormulaStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {
        super.setResponse(studyResponseFx);
        // Each branch draws the value present now and then listens for changes. A null value draws
        // nothing, because every updateValues overload ignores null. The answer's value must match
        // chartType, or the cast throws ClassCastException.
        if (ChartType.LINEAR.equals(chartType)) {
            Vision360GraphiqueLineaire graphValues = (Vision360GraphiqueLineaire) getResponse().valueProperty().getValue();
            updateValues(graphValues);
            // The binding only recasts the value property. Its change listener fires when the new
            // value differs, by equals, from the previous one.
            linearGraphBinding = Bindings.createObjectBinding(
                    () -> (Vision360GraphiqueLineaire) getResponse().valueProperty().getValue(),
                    getResponse().valueProperty());
            linearGraphBinding.addListener((observable, oldValue, newValue) -> updateValues(newValue));
        } else if (ChartType.RADAR.equals(chartType)) {
            Vision360GraphiqueRadar graphValues = (Vision360GraphiqueRadar) getResponse().valueProperty().getValue();
            updateValues(graphValues);
            radarGraphBinding = Bindings.createObjectBinding(
                    () -> (Vision360GraphiqueRadar) getResponse().valueProperty().getValue(),
                    getResponse().valueProperty());
            radarGraphBinding.addListener((observable, oldValue, newValue) -> updateValues(newValue));
        } else if (ChartType.PIE.equals(chartType)) {
            Vision360GraphiqueCamembert pieValues = (Vision360GraphiqueCamembert) getResponse().valueProperty().getValue();
            updateValues(pieValues);
            pieChartBinding = Bindings.createObjectBinding(
                    () -> (Vision360GraphiqueCamembert) getResponse().valueProperty().getValue(),
                    getResponse().valueProperty());
            pieChartBinding.addListener((observable, oldValue, newValue) -> updateValues(newValue));
        }
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
    }


    public QuestionType getQuestionType() {
        return questionType;
    }

    public void setQuestionType(QuestionType questionType) {
        this.questionType = questionType;
    }

    public void updateValues(Vision360GraphiqueLineaire graphValues) {
        if(graphValues != null) {
            // Each redraw starts from an empty builder, so curves of an earlier value are not kept.
            linearChartBuilder = Vision360FinancialChartBuilder.create();
            // Curves whose coordinates are null or empty are skipped. Every other curve becomes a
            // list of (key, value) pairs in the map's iteration order.
            for(Courbe courbe : graphValues.getCourbes()) {
                if(courbe.getCoordonees() != null && !courbe.getCoordonees().entrySet().isEmpty()){
                    List<Pair<Integer, BigDecimal>> strokeData = courbe.getCoordonees().entrySet().stream()
                            .map(entry -> Pair.of(entry.getKey(), entry.getValue()))
                            .collect(Collectors.toList());
                    // Three names, matched ignoring case, get their own builder calls and fixed
                    // colours, so a curve named "ebe" goes to withEBE in dark blue. Any other name
                    // becomes a chocolate series labelled with the curve's own name.
                    if("EBE".equalsIgnoreCase(courbe.getNomDeLaCourbe())){
                        linearChartBuilder.withEBE(Color.DARKBLUE, strokeData);
                    } else if("Amortissements".equalsIgnoreCase(courbe.getNomDeLaCourbe())){
                        linearChartBuilder.withAmortissements(Color.DARKOLIVEGREEN, strokeData);
                    } else if("Annuités".equalsIgnoreCase(courbe.getNomDeLaCourbe())){
                        linearChartBuilder.withAnnuites(Color.INDIANRED, strokeData);
                    } else {
                        // Builds the same pairs as strokeData a second time.
                        linearChartBuilder
                                .withDataSerie(
                                        courbe.getNomDeLaCourbe(),
                                        Color.CHOCOLATE,
                                        courbe.getCoordonees().entrySet().stream()
                                            .map(entry -> Pair.of(entry.getKey(), entry.getValue()))
                                            .collect(Collectors.toList()));
                    }
                }
            }
            // The reference date is today's date at each redraw.
            chart = linearChartBuilder
                    .withReferenceDate(LocalDate.now())
                    .build();
            // The newly built chart replaces whatever graphContainer held.
            displayChart();
        }
    }

    public void updateValues(Vision360GraphiqueRadar graphValues) {
        if(graphValues != null) {
            // Each dimension gets its observed value and its auto-evaluated value, the latter read
            // from the getters ending in Evaluated.
            chart = radarChartBuilder
                    .withEconomicObserved(graphValues.getEconomicObserved())
                    .withEconomicAutoEvaluated(graphValues.getEconomicEvaluated())
                    .withEnvObserved(graphValues.getEnvObserved())
                    .withEnvAutoEvaluated(graphValues.getEnvEvaluated())
                    .withSocialObserved(graphValues.getSocialObserved())
                    .withSocialAutoEvaluated(graphValues.getSocialEvaluated())
                    .withStrategicObserved(graphValues.getStrategicObserved())
                    .withStrategicAutoEvaluated(graphValues.getStrategicEvaluated())
                    .withTechnicObserved(graphValues.getTechnicObserved())
                    .withTechnicAutovaluated(graphValues.getTechnicEvaluated()).build();
            displayChart();
        }
    }

    public void updateValues(Vision360GraphiqueCamembert pieValues){
        if(pieValues != null) {
            // Points are added to the pie created in initialize rather than to a new chart, so
            // displayChart is not called again; slices whose label is gone are removed, the others
            // keep their colour. The cast relies on the PIE type.
            ((Vision360PieChart)chart).getPieChartData().removeIf(slice -> pieValues.getData().stream().noneMatch(data -> data.getKey().equals(slice.getName())));
            // addData is called for every entry, including labels that are already present. How an
            // existing label is handled is up to Vision360PieChart.
            pieValues.getData().forEach(data -> ((Vision360PieChart)chart).addData(data.getKey(), data.getValue()));
        }
    }

    public void displayChart() {
        // Clearing first leaves exactly one chart in the container. graphContainer must already be
        // injected from the view, so this cannot run before the FXML is loaded.
        graphContainer.getChildren().clear();
        graphContainer.getChildren().add(chart);
    }
}
