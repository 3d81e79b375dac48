/*
 * Picks the question component for a question type: every listed type gets a plain
 * QuestionComponent, and COMMENT also gets a fixed title.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import be.dormevia.vision360.ui.fx.model.QuestionFx;

public class QuestionComponentFactory {
    public QuestionComponent getQuestionComponent(QuestionFx questionFx, boolean displayLabel) {
        switch (questionFx.getQuestionType()) {

            case LONG_STRING:
            case SHORT_STRING:
            case DROPDOWN:
            case NUMERIC:
            case BOOLEAN:
            case DATEPICKER:
            case FORMULA:
                return new QuestionComponent(questionFx, displayLabel);
            case FUEL_GAUGE:
            case LINEAR_GAUGE:
            case LINEAR_CHART:
            case RADAR_CHART:
            case PIE_CHART:
                return new QuestionComponent(questionFx, displayLabel);
            case COMMENT:
                QuestionComponent questionComponent = new QuestionComponent(questionFx, displayLabel);
                // Runs after the constructor has returned, so it replaces the title the component
                // set from the question model.
                questionComponent.questionTitle.setQuestionTitle("Commentaire");
                return questionComponent;

        }
        // Types not listed give null; TableQuestionComponent skips those, while
        // MultiValuedQuestionComponent does not check.
        return null;
    }
}
