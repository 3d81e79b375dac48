/*
 * Group of numeric inputs: each numeric response gets its own NumericResponseComponent, which is
 * wired to that response and then appended to the inherited list. The base class listener then
 * places every new component in the group's VBox, keeping the order of the responses.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.component.vision360.question.NumericTextField;
import be.dormevia.vision360.ui.fx.model.form.NumericStudyResponseFx;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericResponseGroupComponent
        extends ResponseGroupComponent<NumericStudyResponseFx, NumericTextField>
        implements ResponseGroupComponentInterface<NumericStudyResponseFx> {

    private final static Logger LOGGER = LoggerFactory.getLogger(NumericResponseGroupComponent.class);

    public NumericResponseGroupComponent() {
        loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/response-group.fxml");
    }

    @Override
    public void setResponses(NumericStudyResponseFx... studyResponseFx) {
        // All components are added in one addAll, so the list listener sees a single change that
        // holds every new component in order.
        responseComponents.addAll(
                Arrays.stream(studyResponseFx).map(
                        numericStudyResponseFx -> {
                            NumericResponseComponent responseComponent = new NumericResponseComponent();
                            responseComponent.setResponse(numericStudyResponseFx);
                            return responseComponent;
                        }).collect(Collectors.toList())
        );
    }

    @Override
    public void addResponse(NumericStudyResponseFx studyResponseFx) {
        // setResponse runs before the add, so the component is bound to its response by the time
        // it is shown.
        NumericResponseComponent responseComponent = new NumericResponseComponent();
        responseComponent.setResponse(studyResponseFx);
        responseComponents.add(responseComponent);
    }
}
