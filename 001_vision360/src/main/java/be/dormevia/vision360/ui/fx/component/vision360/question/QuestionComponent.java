/*
 * Shows one question: a title taken from the question model and a vertical list of response
 * editors, with one ResponseComponent per StudyResponseFx in an observable list. Callers change
 * the list through addResponse and removeResponse, and a list listener keeps the editors in
 * responseContainer in step with it. The editable flag mirrors the question model's editable
 * property.
 */
package be.dormevia.vision360.ui.fx.component.vision360.question;

import be.dormevia.vision360.ui.fx.component.Vision360PaneComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ResponseComponent;
import be.dormevia.vision360.ui.fx.component.vision360.response.ResponseComponentFactory;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.form.AbstractStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionComponent<T extends AbstractStudyResponseFx> extends Vision360PaneComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionComponent.class);

    protected final QuestionFx questionFx;

    /**
     * Source of truth for the shown responses; changes reach the screen only through the listener
     * set up in the constructor.
     */
    private final ObservableList<StudyResponseFx<?>> studyResponses;

    private final SimpleBooleanProperty editable;
    private final boolean displayLabel;

    /**
     * Components
     */
    @FXML
    protected QuestionTitleComponent questionTitle;
    @FXML
    protected VBox responseContainer;

    public QuestionComponent(QuestionFx questionFx, boolean displayLabel) {
        this.questionFx = questionFx;
        this.displayLabel = displayLabel;
        this.studyResponses = new SimpleListProperty<>(FXCollections.observableArrayList());
        this.editable = new SimpleBooleanProperty(questionFx.isEditable());
        // Bound right after creation, so the flag follows the question model rather than keeping
        // its initial value.
        this.editable.bind(questionFx.editableProperty());

        // Registered before loadView, but it only touches responseContainer when the list changes,
        // and the list changes only through addResponse and removeResponse, which are called after
        // construction.
        this.studyResponses.addListener((ListChangeListener<StudyResponseFx<?>>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    c.getAddedSubList().forEach(studyResponseFx -> {
                        // A new editor of the question's type is built for each added response.
                        ResponseComponent responseComponent = new ResponseComponentFactory().getResponseComponent(this.questionFx.getQuestionType());
                        responseComponent.setResponse(studyResponseFx);
                        responseContainer.getChildren().add(responseComponent);
                    });
                } else if (c.wasUpdated()) {
                    // On an update the whole list is logged, not only the changed items.
                    c.getList().forEach(studyResponseFx ->
                        LOGGER.debug("Response [id: {}] value has been updated... the response is now {}", studyResponseFx.getId(), studyResponseFx.isValid() ? "valid" : "invalid")
                    );
                } else if (c.wasRemoved()) {
                    c.getRemoved().forEach(studyResponseFx -> {
                        LOGGER.debug("Response {} for question {} has been removed", studyResponseFx.getId(), studyResponseFx.getQuestionFx().getName());
                        // Editors are matched to the removed response by identity (==), and every
                        // matching editor is removed.
                        responseContainer.getChildren().removeIf(node -> node instanceof ResponseComponent && ((ResponseComponent)node).getResponse() == studyResponseFx);
                    });
                }
            }
        });

        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/vision360-question.fxml");
    }

    @FXML
    public void initialize() {
        // Builds an editor for each response already in the list when the view is loaded; the null
        // check covers a view without a response container.
        if (responseContainer != null) {
            responseContainer.getChildren().addAll(
                studyResponses.stream().map(studyResponseFx -> {
                    ResponseComponent<T, ?> responseComponent = new ResponseComponentFactory<ResponseComponent<T, ?>>().getResponseComponent(questionFx.getQuestionType());
                    responseComponent.setResponse(studyResponseFx);
                    return responseComponent;
                })
                .collect(Collectors.toList())
            );
        }
        questionTitle.setQuestionTitle(questionFx.getQuestionTitle());

        // Hiding the title also unmanages it, so it takes no layout space when displayLabel is
        // false.
        questionTitle.setManaged(displayLabel);
        questionTitle.setVisible(displayLabel);
    }

    public void addResponse(StudyResponseFx<?> studyResponse) {
        this.studyResponses.add(studyResponse);
    }

    public void removeResponse(StudyResponseFx<?> studyResponse) {
        this.studyResponses.remove(studyResponse);
    }

    public boolean getEditable() {
        return editable.get();
    }

    public SimpleBooleanProperty editableProperty() {
        return editable;
    }

    /**
     * MultiValuedQuestionComponent uses this count as the next row index.
     */
    public int getNumberOfResponse() {
        return studyResponses.size();
    }
}
