/*
 * Lets a group be filled straight from study responses, all at once or one at a time.
 */
package be.dormevia.vision360.ui.fx.component.vision360.response;

import be.dormevia.vision360.ui.fx.model.form.AbstractStudyResponseFx;

public interface ResponseGroupComponentInterface<S extends AbstractStudyResponseFx<?>> {

    void setResponses(S... studyResponses);

    void addResponse(S studyResponse);
}
