/*
 * Shows a formula response's value on a Medusa gauge, built as a fuel or a linear gauge depending
 * on the type given at construction. initialize builds the gauge with a 0 to 100 range and places
 * it in graphContainer from the FXML. setResponse lets the base class bind editability and
 * validity, draws the current Vision360Gauge value, then watches the response's valueProperty and
 * redraws on each change. Each redraw sets the range, the needle, the title, the unit and three
 * coloured thirds: red, yellow and green from low to high, or yellow, green and yellow when the
 * gauge is symmetric.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.component.vision360.graphics.Vision360GaugeBuilder;
import be.dormevia.vision360.ui.fx.enumeration.GaugeType;
import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.groovy.Vision360Gauge;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.Section;

import java.math.BigDecimal;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaugeResponseComponent extends ResponseComponent<FormulaStudyResponseFx, Gauge> {

    private final static Logger LOGGER = LoggerFactory.getLogger(GaugeResponseComponent.class);
    /**
     * Fixed at construction and read in initialize to pick the gauge builder.
     */
    private final GaugeType gaugeType;
    private QuestionType questionType;
    private Gauge gauge;
    private Callable<Vision360Gauge> function;
    /**
     * Kept in a field so the binding stays reachable; JavaFX bindings watch their dependencies
     * through weak listeners, so an unreferenced binding could be collected and the gauge would
     * stop redrawing.
     */
    private ObjectBinding<Vision360Gauge> objectBinding;

    @FXML
    private AnchorPane graphContainer;

    public GaugeResponseComponent(GaugeType gaugeType) {
        this.gaugeType = gaugeType;
        // gaugeType is assigned before loadView, so it is already set if loading the view calls
        // initialize.
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/graph-response.fxml");
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();

        // Both builders get an empty title and unit; updateValues later sets them from the
        // response value.
        if (GaugeType.FUEL.equals(gaugeType)) {
            gauge = Vision360GaugeBuilder.buildFuelGauge("", "");
        } else if (GaugeType.LINEAR.equals(gaugeType)) {
            gauge = Vision360GaugeBuilder.buildLinearGauge("", "");
        }
        // Placeholder range until a value arrives, matching the defaults updateValues uses for a
        // null min or max.
        gauge.setMinValue(0.0);
        gauge.setMaxValue(100.0);

        graphContainer.getChildren().add(gauge);

    }


    @Override
    public FormulaStudyResponseFx getResponse() {
        // Returns null once the weakly held response has been collected; otherwise it casts to the
        // formula response type.
        return studyResponseFx.get() != null ? (FormulaStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {

        super.setResponse(studyResponseFx);

        // The response value must be a Vision360Gauge or this cast throws ClassCastException.
        Vision360Gauge gaugeValues = (Vision360Gauge) studyResponseFx.valueProperty().getValue();
        if (gaugeValues != null) {
            updateValues(gaugeValues.getMin(), gaugeValues.getMax(), gaugeValues.getValue(), gaugeValues.isSymmetric(), gaugeValues.getTitle(), gaugeValues.getUnit());
        }

        // The binding re-reads the response value whenever valueProperty changes, and the listener
        // redraws the gauge from the new Vision360Gauge. As above, a null value draws nothing.
        function = () -> (Vision360Gauge) this.studyResponseFx.get().valueProperty().getValue();
        objectBinding = Bindings.createObjectBinding(function, this.studyResponseFx.get().valueProperty());
        // A change listener makes the binding recompute on every invalidation, so each new value
        // reaches updateValues.
        objectBinding.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                updateValues(newValue.getMin(), newValue.getMax(), newValue.getValue(), newValue.isSymmetric(), newValue.getTitle(), newValue.getUnit());
            }
        });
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

    /**
     * Plain scheme, from red to green as the value rises.
     */
    private void setSections(double minValue, double maxValue) {
        setSections(minValue, maxValue, Color.CRIMSON, Color.YELLOW, Color.LIME);
    }

    /**
     * Symmetric scheme: only the middle third is green.
     */
    private void setSectionsWithGreenAtHalf(double minValue, double maxValue) {
        setSections(minValue, maxValue, Color.YELLOW, Color.LIME, Color.YELLOW);
    }

    /**
     * Same drawing as the private overload, reading each field from the Vision360Gauge. With min
     * null, max 50 and value null, the range becomes 0 to 50 and the needle rests at 0.
     */
    public void updateValues(Vision360Gauge gaugeValues) {

        double minValue = gaugeValues.getMin() != null ? gaugeValues.getMin().doubleValue() : 0.0d;
        double maxValue = gaugeValues.getMax() != null ? gaugeValues.getMax().doubleValue() : 100.0d;
        // set min and max values to the gauge
        gauge.setMinValue(minValue);
        gauge.setMaxValue(maxValue);

        // set the gauge
        gauge.setValue(gaugeValues.getValue() != null ? gaugeValues.getValue().doubleValue() : minValue);
        gauge.setTitle(gaugeValues.getTitle());
        gauge.setUnit(gaugeValues.getUnit());

        // The symmetric flag alone chooses between the two colour schemes.
        if (gaugeValues.isSymmetric()) {
            setSectionsWithGreenAtHalf(minValue, maxValue);
        } else {
            setSections(minValue, maxValue);
        }
    }

    /**
     * A null min, max or value falls back to 0, 100 and the minimum, in that order, so the needle
     * never lies outside the range because of a missing value.
     */
    private void updateValues(BigDecimal min, BigDecimal max, BigDecimal val, boolean symmetric, String title, String unit) {

        double minValue = min != null ? min.doubleValue() : 0.0d;
        double maxValue = max != null ? max.doubleValue() : 100.0d;
        // set min and max values to the gauge
        gauge.setMinValue(minValue);
        gauge.setMaxValue(maxValue);

        // set the gauge
        gauge.setValue(val != null ? val.doubleValue() : minValue);
        gauge.setTitle(title);
        gauge.setUnit(unit);

        if (symmetric) {
            setSectionsWithGreenAtHalf(minValue, maxValue);
        } else {
            setSections(minValue, maxValue);
        }
    }

    /**
     * The section bounds split the range from minValue to maxValue into thirds. With min -90 and
     * max 90 the sections are -90 to -30, -30 to 30 and 30 to 90.
     */
    private void setSections(double minValue, double maxValue, Color firstThird, Color secondThird, Color thirdThird) {
        // With min 0 and max 100, third is about 33.33, which gives sections 0 to 33.33, 33.33 to
        // 66.67 and 66.67 to 100. The last section ends at maxValue itself, so rounding cannot
        // leave a gap at the top.
        final double third = (maxValue - minValue) / 3;
        gauge.setSections(new Section(minValue, minValue + third, firstThird), new Section(minValue + third, minValue + 2 * third, secondThird), new Section(minValue + 2 * third, maxValue, thirdThird));
    }
}
