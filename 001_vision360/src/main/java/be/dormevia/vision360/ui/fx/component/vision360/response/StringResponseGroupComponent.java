/*
 * Builds a group of long-text response editors: each string response passed in is wrapped in a new
 * LongStringResponseComponent and appended to the inherited observable responseComponents list,
 * which the constructor creates before loading the shared response-group layout.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.StringStudyResponseFx;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.TextInputControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringResponseGroupComponent extends
		ResponseGroupComponent<StringStudyResponseFx, TextInputControl> implements
		ResponseGroupComponentInterface<StringStudyResponseFx> {

	private static final Logger LOGGER = LoggerFactory.getLogger(StringResponseGroupComponent.class);

	public StringResponseGroupComponent() {
		this.responseComponents = FXCollections.observableArrayList();
		loadView("/be/dormevia/vision360/ui/fx/vision360-component/study/response/response-group.fxml");
	}

	@Override
	public void setResponses(final StringStudyResponseFx... studyResponseFx) {
		// Appends and does not replace, so calling this twice keeps the entries from both calls,
		// and an empty argument adds nothing; each response gets its own new component.
		this.responseComponents.addAll(Arrays.stream(studyResponseFx)
				.map(stringStudyResponseFx -> {
					final LongStringResponseComponent responseComponent = new LongStringResponseComponent();
					responseComponent.setResponse(stringStudyResponseFx);
					return responseComponent;
				}).collect(Collectors.toList())
		);
	}

	@Override
	public void addResponse(final StringStudyResponseFx studyResponseFx) {
		final LongStringResponseComponent responseComponent = new LongStringResponseComponent();
		responseComponent.setResponse(studyResponseFx);
		this.responseComponents.add(responseComponent);
	}

}
