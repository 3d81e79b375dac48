/*
 * Builds one check-box component per boolean answer and collects them in the inherited
 * responseComponents list, either all at once or one at a time.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.BooleanStudyResponseFx;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanResponseGroupComponent extends ResponseGroupComponent<BooleanStudyResponseFx, CheckBox> implements ResponseGroupComponentInterface<BooleanStudyResponseFx> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BooleanResponseGroupComponent.class);

    public BooleanResponseGroupComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/response-group.fxml");
    }

    @Override
    public void setResponses(BooleanStudyResponseFx... studyResponseFx) {
        // Each answer gets its own component, in the order given. Components are appended, so
        // existing ones are kept, and passing the same answers twice adds them twice.
        responseComponents.addAll(Arrays.stream(studyResponseFx).map(
                booleanStudyResponseFx -> {
                    BooleanResponseComponent responseComponent = new BooleanResponseComponent();
                    responseComponent.setResponse(booleanStudyResponseFx);
                    return responseComponent;
                }
        ).collect(Collectors.toList()));
    }

    @Override
    public void addResponse(BooleanStudyResponseFx studyResponseFx) {
        // Does the same as setResponses for a single answer: the component is bound to its answer
        // before it is appended.
        BooleanResponseComponent responseComponent = new BooleanResponseComponent();
        responseComponent.setResponse(studyResponseFx);
        responseComponents.add(responseComponent);
    }
}
