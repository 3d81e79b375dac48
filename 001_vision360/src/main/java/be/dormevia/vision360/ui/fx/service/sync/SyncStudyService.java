/*
 * Pushes the connected user's locally changed audit studies to the server and pulls the user's
 * studies back into the local store. syncPush walks each matching study, sends it with POST when
 * it was created locally or with PUT when it was modified or out of sync, then copies the server's
 * sync status and version onto the local row through the resultingStudyAfterSync field. syncPull
 * first clears local studies that are deleted or already in sync, then upserts every study from
 * the server, along with its responses, and marks each one SYNC_WITH_CENTRAL. Both methods are
 * transactional. Under Spring's default rules, a thrown RuntimeException rolls back the local
 * saves and deletes made in that call, but it does not undo requests the server has already
 * accepted.
 */
package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.commons.dto.ResponseDto;
import be.dormevia.vision360.commons.dto.StudyDto;
import be.dormevia.vision360.commons.dto.StudyRefDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.commons.mapper.StudyMapper;
import be.dormevia.vision360.ui.fx.dao.FarmDao;
import be.dormevia.vision360.ui.fx.dao.ResponseDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SyncStudyService extends SyncServiceTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncStudyService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;

    private final FarmDao farmDao;
    private final StudyDao studyDao;
    private final ResponseDao responseDao;
    private final StudyTypeDao studyTypeDao;
    private final UserDao userDao;

    private final ApplicationState state;
    private final StudyService studyService;

    /**
     * Holds the server's answer for the study being pushed. It is reset at the top of each loop
     * pass and read after the switch to decide whether the local row is updated and saved.
     */
    private StudyRefDto resultingStudyAfterSync;

    public SyncStudyService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor,
                            FarmDao farmDao,
                            StudyDao studyDao,
                            ResponseDao responseDao,
                            StudyTypeDao studyTypeDao,
                            UserDao userDao,
                            ApplicationState state,
                            StudyService studyService) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.farmDao = farmDao;
        this.studyDao = studyDao;
        this.responseDao = responseDao;
        this.studyTypeDao = studyTypeDao;
        this.userDao = userDao;

        this.state = state;
        this.studyService = studyService;
    }

    @Override
    @Transactional
    public void syncPush() {

        // A new mapper is created on each call, and it turns each entity into the DTO that is sent
        // to the server.
        StudyMapper studyMapper = new StudyMapper();

        // Needs a logged-in user: getCurrentUser is dereferenced directly, so calling this before
        // a login has been recorded in the state fails here.
        String connectedUserLogin = state.getCurrentUser().getLogin();
        LOGGER.info("Pushing studies where author is the connected user : {}", connectedUserLogin);

        // Only AUDIT studies by this author whose sync status is one of the three local-change
        // states and whose status is not DELETED are pushed. A null query result is treated as an
        // empty list.
        for (Study study : IterableUtils.emptyIfNull(
                studyDao.findStudiesByAuthorLoginAndScopeAndSyncInAndStatusIsNot(
                        connectedUserLogin,
                        StudyScope.AUDIT,
                        List.of(StudySyncStatus.CREATED_IN_LOCAL,
                                StudySyncStatus.MODIFIED_IN_LOCAL,
                                StudySyncStatus.OUT_OF_SYNC),
                        StudyStatus.DELETED))) {

            // Without this reset, the server answer for the previous study would be written onto
            // this one whenever the current branch leaves the field unset.
            resultingStudyAfterSync = null;

            LOGGER.info("Pushing study '{}' (sync = {} & status = {})", study.getUuid(), study.getSync(), study.getStatus());
            // The DTO is taken before any sync change, so the server receives the local state
            // exactly as it was.
            StudyDto localStudyBeforeSync = studyMapper.toDto(study);

            switch (study.getSync()) {
                case CREATED_IN_LOCAL:
                    LOGGER.info("Pushing (POST) study '{}'", localStudyBeforeSync.getUuid());
                    // An error throws and stops the remaining pushes. If the POST returns no
                    // body, this stays null and the study is not saved; only a warning is logged.
                    HttpTaskExecutionResult<StudyRefDto> postResult = authenticatedHttpTaskExecutor.post("/studies/", StudyRefDto.class, localStudyBeforeSync);
                    if (postResult.isError()) {
                        throw new RuntimeException("HttpTaskExecution finished with an error (" + postResult.getErrorCode() + ")");
                    }
                    resultingStudyAfterSync = postResult.getResponseData().orElse(null);
                    break;
                case MODIFIED_IN_LOCAL:
                case OUT_OF_SYNC:
                    // First, get author on server: it may differ from the local information

                    UserRefDto currentRemoteAuthor = studyService.getStudyAuthor(study.getUuid())
                            .getResponseData()
                            .orElse(null);

                    // An empty author answer is handled the same way as a different author: both
                    // lead to the local delete below. A PUT is only attempted when the server
                    // still lists the local author.
                    if (currentRemoteAuthor != null && currentRemoteAuthor.getUuid().equals(study.getAuthor().getUuid())) {

                        LOGGER.info("Pushing (PUT) study '{}'", localStudyBeforeSync.getUuid());
                        HttpTaskExecutionResult<StudyRefDto> putResult = authenticatedHttpTaskExecutor.put("/studies/" + study.getUuid() + "/", StudyRefDto.class, localStudyBeforeSync);
                        // Success copies the server answer. INVALID_AUTHOR and INVALID_VERSION are
                        // logged, set the study's sync status and the loop goes on. Any other
                        // error, or a success without a body, throws and stops the remaining
                        // pushes.
                        if (!putResult.isError() && putResult.getResponseData().isPresent()) {
                            resultingStudyAfterSync = putResult.getResponseData().get();

                        } else if (putResult.isError() && putResult.getErrorCode().isPresent() && putResult.getErrorCode().get().equals(ErrorCode.INVALID_AUTHOR)) {
                            // This is non-blocking, so do not throw exception in this case
                            LOGGER.info("Pushing (PUT) study '{}' gently failed (non-blocking) because of '{}'", localStudyBeforeSync.getUuid(), putResult.getErrorCode());
                            // OUT_OF_SYNC is one of the pushed states and is not removed by
                            // syncPull's clean-up, so the study stays local and is tried again on
                            // the next push.
                            study.setSync(StudySyncStatus.OUT_OF_SYNC);

                        } else if (putResult.isError() && putResult.getErrorCode().isPresent() && putResult.getErrorCode().get().equals(ErrorCode.INVALID_VERSION)) {
                            // This is non-blocking, so do not throw exception in this case
                            LOGGER.info("Pushing (PUT) study '{}' gently failed (non-blocking) because of '{}'", localStudyBeforeSync.getUuid(), putResult.getErrorCode());
                            // Marking the study SYNC_WITH_CENTRAL means the next syncPull deletes
                            // this local copy and replaces it with the server's version.
                            study.setSync(StudySyncStatus.SYNC_WITH_CENTRAL);

                        } else {
                            throw new RuntimeException("HttpTaskExecution finished with an error (" + putResult.getErrorCode() + ")");
                        }

                    } else {
                        LOGGER.warn("Study '{}' has been deleted on server or the author has been changed. Deleting it locally ...", study.getUuid());
                        // The local row is removed outright. The field stays null, so the warning
                        // after the switch is also logged for this study.
                        studyDao.delete(study);
                    }
                    break;

                default:
                    // Given the query filter above, only the three listed sync states can reach
                    // the switch, and any other value stops the whole push.
                    throw new RuntimeException("This should not be in result set : Status = " + study.getSync());
            }

            // Save object
            if (resultingStudyAfterSync != null) {
                LOGGER.debug("Let's update some info ...");
                // The server decides the resulting sync status. Version and versionOnServer both
                // receive the server version, so the two are equal after a successful push.
                study.setSync(resultingStudyAfterSync.getSync());
                study.setVersion(resultingStudyAfterSync.getVersion());
                study.setVersionOnServer(resultingStudyAfterSync.getVersion());
                studyDao.save(study);
            } else {
                LOGGER.warn("Resulting study is null. Cannot handle this ... :-/");
            }
        }
    }

    @Override
    @Transactional
        public void syncPull() {

            LOGGER.info("Pulling studies");

            // Delete deleted studies and studies already in sync with central
            studyDao.deleteStudiesByStatus(StudyStatus.DELETED);
            // These deletions run before the GET. Studies still CREATED_IN_LOCAL,
            // MODIFIED_IN_LOCAL or OUT_OF_SYNC survive and are matched by uuid below.
            studyDao.deleteStudiesBySync(StudySyncStatus.SYNC_WITH_CENTRAL);

            // Asks the server for the connected user's own studies as an array of full DTOs, each
            // including its responses.
            HttpTaskExecutionResult<StudyDto[]> result = authenticatedHttpTaskExecutor.get("/studies/mine", StudyDto[].class);

            // A null result skips the import without an error, whereas a non-null error result
            // throws below.
            if (result != null) {
                if (!result.isError() && result.getResponseData().isPresent()) {

                    for (StudyDto studyDto : result.getResponseData().get()) {

                        LOGGER.info("Study (uuid='{}', author='{}', farm='{}') just arrived and will be saved", studyDto.getUuid(), studyDto.getAuthorLogin(), studyDto.getFarmSiren());

                        // Upsert by uuid: an existing local study, even one with unpushed changes,
                        // has its fields overwritten with the server's values.
                        Study study = studyDao.findStudyByUuid(studyDto.getUuid());

                        if (study == null) {
                            study = new Study(studyDto.getUuid());
                        }
                        // An unknown SIREN leaves the study with no farm instead of failing.
                        study.setFarm(farmDao.getFarmBySiren(studyDto.getFarmSiren()).orElse(null));
                        study.setStudyType(studyTypeDao.findByUuid(studyDto.getStudyTypeUuid()));
                        study.setAuthor(userDao.findUserByLogin(studyDto.getAuthorLogin()));
                        study.setMinimalCatalogVersion(studyDto.getMinimalCatalogVersion());
                        study.setStatus(studyDto.getStatus());
                        study.setCreationDate(studyDto.getDate());
                        // Every pulled study is marked in sync, so the next pull's clean-up
                        // deletes it and fetches it again.
                        study.setSync(StudySyncStatus.SYNC_WITH_CENTRAL);
                        study.setVersionOnServer(studyDto.getVersion());
                        study.setVersion(studyDto.getVersion());
                        study.setScope(studyDto.getScope());
                        // The saved instance returned by the DAO is kept so that the responses
                        // below reference the persisted study.
                        study = studyDao.save(study);

                        // Save responses
                        for (ResponseDto responseDto : CollectionUtils.emptyIfNull(studyDto.getResponses())) {
                            // Each response is built anew from its sequence number and linked to
                            // the study saved above. A null response list adds nothing.
                            Response response = new Response(responseDto.getSequenceNumber());
                            response.setStudy(study);
                            response.setQuestionName(responseDto.getQuestionName());
                            response.setValue(responseDto.getValue());
                            responseDao.save(response);
                        }
                    }
                } else {
                    // Reached when the server returns an error or a success with no body. The
                    // message includes the optional error code, which may be empty.
                    String errorMessage = "HttpTaskExecution finished with an error (" + result.getErrorCode() + ")";
                    LOGGER.error(errorMessage);
                    throw new RuntimeException(errorMessage);
                }
            }
        }
}
