/*
 * Edits a choice answer with a combo box that lists the question's reference data, while the model
 * stores only the chosen entry's name. setResponse fills the list, adds a placeholder entry at the
 * top, selects the entry whose name matches the stored value ignoring case, and copies each later
 * selection back to the model as that entry's name, or null.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.ReferenceDataFx;
import be.dormevia.vision360.ui.fx.model.form.DropdownStudyResponseFx;
import be.dormevia.vision360.ui.fx.model.form.StudyResponseFx;

import com.jfoenix.controls.JFXComboBox;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropdownResponseComponent extends ResponseComponent<DropdownStudyResponseFx, JFXComboBox<ReferenceDataFx>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DropdownResponseComponent.class);

    private SimpleObjectProperty<ReferenceDataFx> selectedValue;

    public DropdownResponseComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/dropdown-response.fxml");
    }

    @Override
    public DropdownStudyResponseFx getResponse() {
        return studyResponseFx.get() != null ? (DropdownStudyResponseFx) studyResponseFx.get() : null;
    }

    @Override
    public void setResponse(StudyResponseFx<?> studyResponseFx) {
        super.setResponse(studyResponseFx);

        response.getItems().addAll(getResponse().getQuestionFx().getReferenceDataFxList());
        // The placeholder is inserted at index 0 after the real entries. It is not in the
        // question's list, so fromString can never return it.
        response.getItems().add(0, new ReferenceDataFx("-- Aucune valeur --"));

        response.setConverter(new StringConverter<ReferenceDataFx>() {
            @Override
            public String toString(ReferenceDataFx object) {
                if (object != null) {
                    return object.getDisplayName();
                }
                return null;
            }

            @Override
            public ReferenceDataFx fromString(String string) {
                // Typed text is compared with entry names ignoring case, not with display names.
                // No match gives null.
                return getResponse().getQuestionFx().getReferenceDataFxList().stream()
                        .filter(questionProposalFx -> questionProposalFx.getName().equalsIgnoreCase(string))
                        .findFirst().orElse(null);
            }
        });

        // The starting selection is the first entry whose name equals the stored value ignoring
        // case. It is null when nothing matches or the stored value is null, because
        // equalsIgnoreCase(null) is false.
        selectedValue = new SimpleObjectProperty<>(studyResponseFx.getQuestionFx().getReferenceDataFxList().stream()
                .filter(referenceDataFx -> referenceDataFx.getName().equalsIgnoreCase(((DropdownStudyResponseFx) studyResponseFx).valueProperty().getValue()))
                .findFirst().orElse(null));
        // The combo box takes selectedValue's current value, and each later pick in the box
        // updates selectedValue.
        response.valueProperty().bindBidirectional(selectedValue);

        // Clearing the selection stores null in the model.
        selectedValue.addListener((observable, oldValue, newValue) -> {
            ((DropdownStudyResponseFx) studyResponseFx).valueProperty().setValue(newValue != null ? newValue.getName() : null);
        });
    }

    @Override
    public void saveHandler(Consumer<String> saveHandler) {
        response.setOnAction(event -> {
            // Reads the selection model rather than selectedValue. With nothing selected, the
            // handler receives null.
            String selectedName = this.response.getSelectionModel().getSelectedItem() != null ? this.response.getSelectionModel().getSelectedItem().getName() : null;
            saveHandler.accept(selectedName);
        });
    }
}
