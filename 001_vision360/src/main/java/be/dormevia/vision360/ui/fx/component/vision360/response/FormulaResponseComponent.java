/*
 * Shows a computed answer as read-only text, formatted by a French decimal converter and refreshed
 * on every change of the answer's value. When the question supplies a style for the result, that
 * style is applied to both the text and its parent node.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.FormulaStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.model.utils.FrenchDecimalConvertor;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaResponseComponent extends ResponseComponent<FormulaStudyResponseFx, Text> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormulaResponseComponent.class);

    @FXML
    private Label inputCharNumber;
    @FXML
    private ScrollPane responseScrollPane;

    public FormulaResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/formula-response.fxml");
        // A vertical scroll bar appears only when the text overflows, and a horizontal one never
        // does.
        responseScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        responseScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    }

    @Override
    public FormulaStudyResponseFx getResponse() {
        // Unlike the other components, there is no null check here: a missing answer casts to
        // null, and any non-formula answer throws ClassCastException.
        return (FormulaStudyResponseFx) studyResponseFx.get();
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {
        super.setResponse(studyResponseFx);

        FrenchDecimalConvertor numberStringConverter = new FrenchDecimalConvertor();

        // The raw value. The binding reformats it on every change, and because textProperty stays
        // bound, setting the text directly elsewhere would throw.
        ObservableValue resultProp = ((FormulaStudyResponseFx) this.studyResponseFx.get()).valueProperty();
        response.textProperty().bind(Bindings.createStringBinding(
                () -> numberStringConverter.formatNumbersOnly(resultProp.getValue()),
                resultProp
        ));

        // Styles are replaced only when the question supplies a non-blank one, so a blank or null
        // style keeps the styling from the view.
        if (StringUtils.isNotBlank(studyResponseFx.getQuestionFx().getStyleOnFormulaResult())) {
            response.setStyle(studyResponseFx.getQuestionFx().getStyleOnFormulaResult());
            response.getParent().setStyle(studyResponseFx.getQuestionFx().getStyleOnFormulaResult());
        }
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        // Do nothing since we cannot edit formula result
    }
}
