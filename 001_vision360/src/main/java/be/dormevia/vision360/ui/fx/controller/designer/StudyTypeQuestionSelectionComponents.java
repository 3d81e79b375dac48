/*
 * Builds the controls that show one question in a study type's question selection: an icon for the
 * question type, labels for the name and display name, and a check box tied to the selection
 * model. The constructor creates each control once from the wrapped StudyTypeQuestionSelectionFx,
 * and the getters hand out those same instances for callers to lay out. The check box stays
 * current because its state is bound to the selection's properties rather than copied from them.
 */
package be.dormevia.vision360.ui.fx.controller.designer;

import be.dormevia.vision360.ui.fx.component.AutoSelectableCheckBox;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.StudyTypeQuestionSelectionFx;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.control.Label;

import org.kordamp.ikonli.javafx.FontIcon;

public class StudyTypeQuestionSelectionComponents {

    private static final PseudoClass PSEUDO_CLASS_DETERMINATE   = PseudoClass.getPseudoClass("determinate");
    private static final PseudoClass PSEUDO_CLASS_INDETERMINATE = PseudoClass.getPseudoClass("indeterminate");

    private       Label                             icon;
    private       Label                             name;
    private       Label                             displayName;
    private       AutoSelectableCheckBox            checkBox;
    private final StudyTypeQuestionSelectionFx studyTypeQuestionSelection;

    public StudyTypeQuestionSelectionComponents(final StudyTypeQuestionSelectionFx studyTypeQuestionSelection) {
        this.studyTypeQuestionSelection = studyTypeQuestionSelection;
        // The name and display name are copied into the labels once, so later changes to the
        // question's properties do not update them.
        name = new Label(studyTypeQuestionSelection.getQuestion().getName().getValue());
        name.setFont(StudyTypeEditorFxController.QUICKSAND_QUESTION);
        displayName = new Label(studyTypeQuestionSelection.getQuestion().getDisplayName().getValue());
        displayName.setFont(StudyTypeEditorFxController.QUICKSAND_QUESTION);
        icon = getIcon(studyTypeQuestionSelection.getQuestion());
        checkBox = getCheckbox(studyTypeQuestionSelection);
    }

    /**
     * Shows the icon named by the question type in dark green at size 20, with 5 px of padding
     * above and below so stacked rows keep some spacing.
     */
    private Label getIcon(final DesignerQuestionFx question) {
        final Label label = new Label();
        final FontIcon resultIcon = new FontIcon();
        resultIcon.setIconLiteral(question.getQuestionType().get().getIconName());
        resultIcon.setIconColor(Vision360FxColor.DARK_GREEN.getColor());
        resultIcon.setIconSize(20);
        label.setGraphic(resultIcon);
        label.setPadding(new Insets(5.0, 0.0, 5.0, 0.0));
        return label;
    }


    private AutoSelectableCheckBox getCheckbox(StudyTypeQuestionSelectionFx selectionFx) {
        final AutoSelectableCheckBox checkBox = new AutoSelectableCheckBox();
        // This two-way binding means ticking the box updates the selection model, and changes to
        // the model update the box.
        checkBox.selectedProperty().bindBidirectional(selectionFx.selectedProperty());
        // The box is indeterminate only when the question is selected by default but is not
        // currently selected. For example, default true and selected false gives indeterminate,
        // while selected true clears it.
        checkBox.indeterminateProperty().bind(selectionFx.selectedByDefaultProperty().and(selectionFx.selectedProperty().not()));
        // The box cannot be changed while the selection's catalogue is not editable.
        checkBox.disableProperty().bind(selectionFx.getCatalogue().getEditable().not());
        return checkBox;
    }


    public Label getIcon() {
        return icon;
    }


    public Label getName() {
        return name;
    }

    public Label getDisplayName() {
        return displayName;
    }

    public AutoSelectableCheckBox getCheckBox() {
        return checkBox;
    }

    public StudyTypeQuestionSelectionFx getStudyTypeQuestionSelection() {
        return studyTypeQuestionSelection;
    }
}
