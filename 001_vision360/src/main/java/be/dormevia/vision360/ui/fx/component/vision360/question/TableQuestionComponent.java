/*
 * Lays out a question group as a grid of question components, filling each row left to right with
 * the group's column count per row. Each question gets a component from QuestionComponentFactory,
 * with its title shown only for chart and gauge types. Every response in the group's response map
 * is handed to the component of its question. Questions with no component, and the responses for
 * them, are skipped.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableQuestionComponent extends Vision360PaneComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableQuestionComponent.class);

    /**
     * Held weakly; the constructor reads it while the passed-in group is still strongly
     * referenced, and no other method reads it.
     */
    private final WeakReference<QuestionGroupFx> questionGroupFx;

    private ObservableList<Node> questionComponents;

    @FXML
    private GridPane table;

    private final Map<QuestionFx, QuestionComponent> columns;

    public TableQuestionComponent(QuestionGroupFx questionGroupFx) {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/question-table.fxml");

        this.questionGroupFx = new WeakReference<>(questionGroupFx);
        this.columns = new HashMap<>(this.questionGroupFx.get().getStudyQuestions().size());
        buildTable(this.questionGroupFx.get().getStudyQuestions(), this.questionGroupFx.get().getResponseMap());
    }

    @FXML
    public void initialize() {
        // Holds the components in factory order; unlike the grid's children it is not bound, so
        // nodes appear only when buildTable adds them with grid constraints.
        this.questionComponents = FXCollections.observableArrayList();
        table.setHgap(15);
    }

    private void buildTable(List<QuestionFx> questions, ObservableMap<Integer, List<StudyResponseFx<?>>> responseMap) {
        // Add questions
        for (QuestionFx question : questions) {
            // Only chart and gauge questions show their own title inside the grid cell.
            boolean shouldDisplayLabel = question.getQuestionType().isChart() || question.getQuestionType().isGauge();
            final QuestionComponent questionComponent = new QuestionComponentFactory().getQuestionComponent(question, shouldDisplayLabel);
            if (questionComponent != null) {
                columns.put(question, questionComponent);
                questionComponents.add(questionComponent);
            }
        }

        // Add row content
        for (Map.Entry<Integer, List<StudyResponseFx<?>>> row : responseMap.entrySet()) {
            row.getValue().forEach(studyResponseFx -> {
                QuestionFx questionFx = studyResponseFx.getQuestionFx();
                if (columns.get(questionFx) != null) {
                    columns.get(questionFx).addResponse(studyResponseFx);
                }
            });
        }

        int row = 0;
        int compNbr = 0;
        while (compNbr < questionComponents.size()) {
            // Fills row by row: with 5 components and a column count of 2, the positions (column,
            // row) are (0,0), (1,0), (0,1), (1,1) and (0,2). The column count must be positive for
            // compNbr to advance.
            for (int col =0; col < questionGroupFx.get().getColumnCount() && compNbr < questionComponents.size(); col++, compNbr++) {

                Node child = questionComponents.get(compNbr);
                GridPane.setConstraints(child, col, row);
                table.getChildren().add(child);
            }
            row++;
        }
    }
}
