/*
 * Renders one theme's questions inside the study editor. Each call to loadThemeForm clears the
 * pane and builds a vertical stack with one accordion per question group that has something to
 * display, each holding an expanded titled pane. What goes into a pane depends on the group type.
 * Linear groups get one factory-made component per response, while multi-valued and table groups
 * get a single component for the whole group. The same controller is reused across themes, so each
 * call replaces the previous form.
 */
package be.dormevia.vision360.ui.fx.controller.study;

import be.dormevia.vision360.ui.fx.component.vision360.question.MultiValuedQuestionComponent;
import be.dormevia.vision360.ui.fx.component.vision360.question.QuestionComponent;
import be.dormevia.vision360.ui.fx.component.vision360.question.QuestionComponentFactory;
import be.dormevia.vision360.ui.fx.component.vision360.question.TableQuestionComponent;
import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.model.ThemeFx;
import be.dormevia.vision360.ui.fx.service.StudyResponseService;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import net.rgielen.fxweaver.core.FxmlView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("editor/study-theme-form.fxml")
public class StudyThemeFormFxController extends BaseFxController<AnchorPane> {

    private final static Logger LOGGER = LoggerFactory.getLogger(StudyThemeFormFxController.class);

    private static final Font QUICKSAND = Font.font("Quicksand", FontWeight.NORMAL, FontPosture.REGULAR, 14D);

    private final StudyResponseService studyResponseService;

    @FXML
    private AnchorPane questionPane;

    @FXML
    private ScrollPane studyFormScrollPane;

    private final QuestionComponentFactory questionComponentFactory = new QuestionComponentFactory();


    @Autowired
    public StudyThemeFormFxController(StudyResponseService studyResponseService) {
        this.studyResponseService = studyResponseService;
    }

    @Override
    @FXML
    public void initialize() {
        // Makes the scroll pane's background transparent.
        studyFormScrollPane.setStyle("-fx-background: transparent");
    }

    public void loadThemeForm(ThemeFx themeFx) {

        questionPane.getChildren().clear();

        VBox accordionContainer = new VBox();

        AnchorPane.setRightAnchor(accordionContainer, 0D);
        AnchorPane.setLeftAnchor(accordionContainer, 0D);

        // Keyed by group id and built fresh on each call. A later group with an id already seen
        // reuses the first pane, which stays in the first accordion and takes the later group's
        // name and content, while the new accordion stays empty.
        Map<Long, TitledPane> questionGroupPaneMap = new HashMap<>();

        // Groups reporting nothing to display get no accordion at all.
        themeFx.questionGroupFxesProperty().stream().filter(q -> !q.hasNothingToDisplay()).forEach(questionGroupFx -> {
            Accordion questionGroupAccordion = new Accordion();
            accordionContainer.getChildren().add(questionGroupAccordion);

            TitledPane questionGroupPane = questionGroupPaneMap.get(questionGroupFx.getId());
            if (questionGroupPane == null) {
                questionGroupPane = new TitledPane();

                questionGroupPane.setStyle("-fx-background-color: white");

                final VBox titledPaneContent = new VBox();
                questionGroupPane.setContent(titledPaneContent);

                questionGroupPaneMap.put(questionGroupFx.getId(), questionGroupPane);
                questionGroupAccordion.getPanes().add(questionGroupPane);
                questionGroupAccordion.setExpandedPane(questionGroupPane);
            }

            questionGroupPane.setAnimated(true);
            questionGroupPane.setText(questionGroupFx.getName());

            final TitledPane finalQuestionGroupPane = questionGroupPane;
            LOGGER.debug("Displaying {} in {} mode", questionGroupFx.getName(), questionGroupFx.getQuestionGroupType().name());

            switch (questionGroupFx.getQuestionGroupType()) {

                case LINEAR:
                    questionGroupFx.getLinearResponses().forEach(studyResponseFx -> {
                        // The factory can return null for a question; that response is then
                        // skipped and nothing is added for it.
                        QuestionComponent questionComponent = questionComponentFactory.getQuestionComponent(studyResponseFx.getQuestionFx(), true);
                        if (questionComponent != null) {
                            questionComponent.addResponse(studyResponseFx);
                            ((VBox) finalQuestionGroupPane.getContent()).getChildren().add(questionComponent);
                        }
                    });
                    break;

                case MULTI_VALUED:
                    ((VBox) finalQuestionGroupPane.getContent()).getChildren().add(new MultiValuedQuestionComponent(studyResponseService, questionGroupFx));
                    break;

                case TABLE:
                    ((VBox) finalQuestionGroupPane.getContent()).getChildren().add(new TableQuestionComponent(questionGroupFx));
                    break;

                // Any other group type leaves its pane empty.
                default:
                    break;
            }

        });

        // The check is on all groups, not only the displayed ones, so a theme whose groups all
        // have nothing to display still gets the empty container added.
        if(!themeFx.questionGroupFxesProperty().isEmpty()) {
            questionPane.getChildren().addAll(accordionContainer);
        }

    }

}
