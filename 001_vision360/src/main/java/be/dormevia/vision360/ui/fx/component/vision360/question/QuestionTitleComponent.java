/*
 * Wraps a Label loaded from an FXML view and exposes its text as the question title, both through
 * plain get and set methods and as a bindable property.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionTitleComponent extends Vision360PaneComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionTitleComponent.class);

    @FXML
    private Label questionTitle;

    public QuestionTitleComponent() {
        // The accessors below depend on this load injecting the questionTitle label.
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/vision360-question-title.fxml");
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle.setText(questionTitle);
    }

    public String getQuestionTitle() {
        return questionTitle.getText();
    }

    public StringProperty questionTitleProperty() {
        // Returns the label's own property, so binding to it changes the label text directly.
        return questionTitle.textProperty();
    }
}
