/*
 * Thin client for study sharings on the server. Each method builds a REST path from the given
 * UUIDs and returns the executor's result as is. Callers check that result for success or an error
 * code.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SharingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharingService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;

    public SharingService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
    }

    /**
     * The two lookups differ only in their final segment, existing or available. Both decode the
     * response as an array.
     */
    public HttpTaskExecutionResult<SharingDto[]> getExistingSharingsForStudy(final String studyUuid) {
        return authenticatedHttpTaskExecutor.get(String.format("/sharings/study/%s/existing", studyUuid), SharingDto[].class);
    }

    public HttpTaskExecutionResult<SharingDto[]> getAvailableSharingsForStudy(final String studyUuid) {
        return authenticatedHttpTaskExecutor.get(String.format("/sharings/study/%s/available", studyUuid), SharingDto[].class);
    }

    /**
     * The POST sends no body. The study and the user are identified only through the path.
     */
    public HttpTaskExecutionResult<SharingDto> addSharing(final String studyUuid, final String userUuid) {
        return authenticatedHttpTaskExecutor.post("/sharings/study/" + studyUuid + "/user/" + userUuid + "/", SharingDto.class);
    }

    /**
     * The Void type means callers only see whether the call succeeded or carried an error.
     */
    public HttpTaskExecutionResult<Void> deleteSharing(final String sharingUuid) {
        return authenticatedHttpTaskExecutor.delete("/sharings/" + sharingUuid + "/", Void.class);
    }
}
