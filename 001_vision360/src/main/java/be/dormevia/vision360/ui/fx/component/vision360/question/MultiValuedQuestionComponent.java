/*
 * Shows a question group as an editable table: one QuestionComponent column per question, laid out
 * side by side, plus a separate column of delete buttons with one button per response row. Rows
 * come from the group's response map, which is keyed by a sequence number. buildTable loads the
 * rows in key order, addResponseGroup creates a new row through StudyResponseService under the
 * next sequence, and removeResponseGroup drops a row from the columns, the group and the service.
 * Each DeleteButton carries its current 0-based display row and its fixed sequence key, and the
 * row index shifts whenever a row above it is removed.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;
import be.dormevia.vision360.ui.fx.service.StudyResponseService;
import be.dormevia.vision360.ui.fx.utils.FontIconUtils;

import com.jfoenix.controls.JFXButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiValuedQuestionComponent extends Vision360PaneComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiValuedQuestionComponent.class);

    private final StudyResponseService studyResponseService;

    private final QuestionGroupFx questionGroupFx;
    /**
     * Bound bidirectionally to tableContent's children in initialize, so adding a column component
     * here puts it on screen.
     */
    private ObservableList<Node> questionComponents;

    @FXML
    private HBox tableContent;
    @FXML
    private VBox removeButtonContainer;
    @FXML
    private JFXButton addButton;

    /**
     * Maps each question to its column component, so each response can be routed to the column of
     * its own question.
     */
    private final Map<QuestionFx, QuestionComponent> columns;

    /**
     * Highest sequence key seen so far; -1 means no rows are loaded, so the first added row gets
     * sequence 0.
     */
    private int lastSequence = -1;

    public MultiValuedQuestionComponent(StudyResponseService studyResponseService, QuestionGroupFx questionGroupFx) {
        // Must run before buildTable, which uses the injected containers and the list created in
        // initialize.
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/question-form.fxml");
        this.questionGroupFx = questionGroupFx;
        this.columns = new HashMap<>(questionGroupFx.getStudyQuestions().size());
        this.studyResponseService = studyResponseService;
        // The add button stays disabled whenever the group is not editable.
        addButton.disableProperty().bind(Bindings.not(questionGroupFx.editableProperty()));

        // The logging listener is attached only if debug logging is on when the component is
        // built.
        if (LOGGER.isDebugEnabled()) {
            this.questionGroupFx.getResponseMap().addListener((MapChangeListener<Integer, List<StudyResponseFx<?>>>) change -> {
                if (change.wasAdded()) {
                    LOGGER.debug("{} new element(s) has/have been added for row number {}", change.getValueAdded().size(), change.getKey());
                }
            });
        }

        buildTable(questionGroupFx.getStudyQuestions(), questionGroupFx.getResponseMap());
    }

    @FXML
    public void initialize() {
        this.questionComponents = FXCollections.observableArrayList();
        Bindings.bindContentBidirectional(tableContent.getChildren(), questionComponents);
    }

    private void buildTable(List<QuestionFx> questions, ObservableMap<Integer, List<StudyResponseFx<?>>> responseMap) {
        // Add questions
        for (QuestionFx question : questions) {
            final QuestionComponent questionComponent = new QuestionComponentFactory().getQuestionComponent(question, true);
            columns.put(question, questionComponent);
            questionComponents.add(questionComponent);
        }

        // A blank title component placed above the delete buttons, matching the title each column
        // shows, so that button n sits beside row n.
        removeButtonContainer.getChildren().add(new QuestionTitleComponent());

        int zeroBasedRow = 0;
        // Add row content
        for (Map.Entry<Integer, List<StudyResponseFx<?>>> row : responseMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList())) {
            for (StudyResponseFx studyResponseFx : row.getValue()) {
                // Assumes every response belongs to one of the group's questions; a response for
                // an unknown question gets a null column.
                columns.get(studyResponseFx.getQuestionFx()).addResponse(studyResponseFx);
            }

            lastSequence = row.getKey();

            removeButtonContainer.getChildren().add(new DeleteButton(zeroBasedRow, row.getKey()));

            zeroBasedRow++;
        }
    }

    private class DeleteButton extends JFXButton {
        /**
         * Current display row; not final because each removal above it shifts it up by one.
         */
        int rowZeroBase;
        /**
         * Key into the group's response map; stays fixed when the display row changes.
         */
        private final int sequenceNb;

        DeleteButton(int rowZeroBase, int sequenceNb) {
            super();
            this.rowZeroBase = rowZeroBase;
            this.sequenceNb = sequenceNb;
            setGraphic(FontIconUtils.createFontIcon("far-trash-alt", 20));
            setOnAction(event -> onAction(event));
        }

        private void onAction(ActionEvent actionEvent) {
            removeResponseGroup((DeleteButton) actionEvent.getSource(), rowZeroBase, sequenceNb);
        }

        public void shiftUp() {
            this.rowZeroBase--;
        }
    }

    @FXML
    public void addResponseGroup() {

        // Continuing the example above, the new row gets sequence 8 at display row 2.
        this.lastSequence++;
        // The next row index is the number of responses in any column, since every column gains
        // one response per row. This needs at least one column; with none, get() throws.
        final int zeroBasedRow = columns.values().stream().findFirst().get().getNumberOfResponse();

        LOGGER.debug("Adding a new response group on row {} (0-based) - seq:{}", zeroBasedRow, lastSequence);

        columns.forEach((questionFx, questionComponent) -> {
            // Each question gets its own new response for this row, which is registered in the
            // group and then shown in the column.
            final StudyResponseFx<?> response = studyResponseService.createStudyResponse(questionFx, lastSequence, zeroBasedRow);
            questionFx.getQuestionGroupFx().addResponse(zeroBasedRow, lastSequence, response);
            questionComponent.addResponse(response);
        });

        removeButtonContainer.getChildren().add(new DeleteButton(zeroBasedRow, this.lastSequence));
    }

    private void removeResponseGroup(DeleteButton source, int rowZeroBase, int sequenceNb) {
        LOGGER.debug("Remove line {} (0-based) - seq:{}", rowZeroBase, sequenceNb);
        removeButtonContainer.getChildren().remove(source);

        // shift up the delete buttons of the rows below the removed one
        removeButtonContainer.getChildren().stream().forEach(n -> {
            if (n instanceof DeleteButton ) {
                DeleteButton b = (DeleteButton) n;
                // Only buttons below the removed row move. Removing row 0 (seq 3) turns (1, seq 7)
                // into (0, seq 7) and (2, seq 8) into (1, seq 8). The removed button is already
                // out of the list, so it is not shifted.
                if (b.rowZeroBase > source.rowZeroBase) {
                    b.shiftUp();
                }
            }
        });

        // Responses are looked up by the fixed sequence key, not the display row, and are read
        // before the group's removeResponses is called; the same list then goes to the service for
        // deletion.
        final List<StudyResponseFx<?>> responses = questionGroupFx.getResponseMap().get(sequenceNb);
        responses.forEach(r -> {
            columns.get(r.getQuestionFx()).removeResponse(r);
        });
        questionGroupFx.removeResponses(rowZeroBase, sequenceNb);
        studyResponseService.deleteResponses(responses);
    }
}
