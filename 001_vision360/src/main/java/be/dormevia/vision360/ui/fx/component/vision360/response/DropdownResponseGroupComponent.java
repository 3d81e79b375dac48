/*
 * Groups dropdown answer components in a vertical box, creating one component for each answer
 * passed to addResponse.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.ReferenceDataFx;
import be.dormevia.vision360.ui.fx.model.form.DropdownStudyResponseFx;

import com.jfoenix.controls.JFXComboBox;

import java.lang.ref.WeakReference;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropdownResponseGroupComponent extends ResponseGroupComponent<DropdownStudyResponseFx, JFXComboBox<ReferenceDataFx>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DropdownResponseGroupComponent.class);
    
    private WeakReference<List<DropdownResponseComponent>> studyResponses;

    @FXML
    private VBox responsesContainer;

    public DropdownResponseGroupComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/response-group.fxml");
    }

    @Override
    @FXML
    public void initialize() {
        // Copies only the components already in responseComponents at this moment into the box. It
        // does not call the parent's initialize.
        responsesContainer.getChildren().addAll(responseComponents);
    }

    public void addResponse(DropdownStudyResponseFx studyResponseFx) {
        DropdownResponseComponent responseComponent = new DropdownResponseComponent();
        // The component is bound to its answer before it joins responseComponents, so the combo
        // box is already filled by then.
        responseComponent.setResponse(studyResponseFx);
        responseComponents.add(responseComponent);
    }
}
