/*
 * Manages local studies in the desktop database and forwards some study requests to the central
 * server. Creating, completing, deleting, copying and retyping a study go through the DAOs, and
 * requests about remote authors, remote deletion and the CSV report go through the authenticated
 * HTTP executor. Changes to a PENDING study need the author, status and sync check in
 * StudyEditableCheckHelper; a study that was SYNC_WITH_CENTRAL is then marked MODIFIED_IN_LOCAL.
 * prepareQuestions turns a loaded study into the FX tree of themes, groups and questions, then
 * hands each displayed theme to StudyQuestionService to fill.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.StudyDetailedRefDto;
import be.dormevia.vision360.commons.dto.StudyRefDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.entity.Response;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.StudyTypeContent;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.dao.HelperDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.dao.ResponseDao;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.exception.InvalidStatusException;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.FarmFx;
import be.dormevia.vision360.ui.fx.model.QuestionFx;
import be.dormevia.vision360.ui.fx.model.QuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.model.ThemeFx;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction. completeStudy, deleteLocalStudy and
 * updateStudyType change the loaded entity through setters and never call save afterwards.
 */
@Service
@Transactional
public class StudyService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    /**
     * Holds the current user, whose login becomes the author of new studies and decides
     * editability in prepareQuestions and in the StudyFx built by updateStudyType.
     */
    private final ApplicationState state;
    private final FarmService farmService;
    private final StudyDao studyDao;
    private final HelperDao helperDao;
    private final StudyTypeDao studyTypeDao;
    private final ResponseDao responseDao;
    private final UserDao userDao;
    private final ReferenceDataSetDao referenceDataSetDao;
    private final StudyQuestionService studyQuestionService;
    private final UserService userService;
    private final StudyEditableCheckHelper studyEditableCheckHelper;

    public StudyService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor,
                        ApplicationState state,
                        FarmService farmService,
                        StudyDao studyDao,
                        HelperDao helperDao,
                        StudyTypeDao studyTypeDao, ResponseDao responseDao, UserDao userDao, ReferenceDataSetDao referenceDataSetDao, StudyQuestionService studyQuestionService, UserService userService, StudyEditableCheckHelper studyEditableCheckHelper) {

        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.state = state;
        this.farmService = farmService;
        this.studyDao = studyDao;
        this.helperDao = helperDao;
        this.studyTypeDao = studyTypeDao;
        this.responseDao = responseDao;
        this.userDao = userDao;
        this.referenceDataSetDao = referenceDataSetDao;
        this.studyQuestionService = studyQuestionService;
        this.userService = userService;
        this.studyEditableCheckHelper = studyEditableCheckHelper;
    }

    public List<Study> getAllAuditorStudies() {
        return studyDao.loadAllAuditorStudies();
    }

    public Study getAdminTestStudy(StudyType studyType) {
        return studyDao.loadAdminStudy(studyType);
    }

    public Study getStudy(String studyUuid) {
        return studyDao.loadStudy(studyUuid);
    }

    /**
     * The minimal catalog version is taken from the type's catalog version, or 0 when the type or
     * its catalog version is null. For example, a type whose catalog version is 7 gives 7. A null
     * type is still passed on and saved.
     */
    public Study createStudy(StudyType studyType, FarmFx farm) {
        long minimalCatalogVersion = 0L;
        if (studyType != null && studyType.getCatalogVersion() != null) {
            minimalCatalogVersion = studyType.getCatalogVersion().getVersion();
        }
        return createStudy(studyType, farm, minimalCatalogVersion);
    }

    /**
     * The FX farm is turned into a Farm reference by its id, so the study links to an entity
     * rather than to the UI model.
     */
    public Study createStudy(StudyType studyType, FarmFx farm,
                             long minimalCatalogVersion) {
        return createStudy(studyType, helperDao.getFarmReference(farm.getId()), minimalCatalogVersion);
    }

    /**
     * Every study made here gets the AUDIT scope and the current user, looked up by login, as
     * author. The saved instance is returned.
     */
    private Study createStudy(StudyType studyType, Farm farm,  long minimalCatalogVersion) {
        Study study = new Study();
        study.setStudyType(studyType);
        study.setMinimalCatalogVersion(minimalCatalogVersion);
        study.setFarm(farm);
        study.setAuthor(userDao.findUserByLogin(state.getCurrentUser().getLogin()));
        study.setScope(StudyScope.AUDIT);
        return studyDao.save(study);
    }

    /**
     * Any active farm is used; with no active farm, orElseThrow raises NoSuchElementException
     * before anything is created. The ADMIN_TEST scope is set after the study has been saved with
     * AUDIT, on the returned instance.
     */
    public Study createTestStudy(StudyType studyType, long currentCatalogVersion) throws NoSuchElementException {
        FarmFx farm = farmService.getActiveFarms().stream().findAny().orElseThrow();
        Study testStudy = createStudy(studyType, farm, currentCatalogVersion);
        testStudy.setScope(StudyScope.ADMIN_TEST);
        return testStudy;
    }

    /**
     * Returns null for a null status. Otherwise each of the four sync states gets its own icon and
     * colour, and the label's status text is used as the tooltip.
     */
    public Label getSyncIcon(StudySyncStatus studySyncStatus) {
        if (studySyncStatus != null) {
            Label result = new Label();
            FontIcon resultIcon = new FontIcon();

            switch(studySyncStatus) {
                case OUT_OF_SYNC:
                    resultIcon.setIconLiteral("fas-allergies");
                    resultIcon.setIconColor(Vision360FxColor.RED.getColor());
                    break;
                case CREATED_IN_LOCAL:
                    resultIcon.setIconLiteral("fas-laptop");
                    resultIcon.setIconColor(Vision360FxColor.ORANGE.getColor());
                    break;
                case MODIFIED_IN_LOCAL:
                    resultIcon.setIconLiteral("fas-laptop-code");
                    resultIcon.setIconColor(Vision360FxColor.ORANGE.getColor());
                    break;
                case SYNC_WITH_CENTRAL:
                    resultIcon.setIconLiteral("fas-laptop-house");
                    resultIcon.setIconColor(Vision360FxColor.LIGHT_GREEN.getColor());
                    break;
            }
            resultIcon.setIconSize(22);
            result.setGraphic(resultIcon);
            result.setTooltip(new Tooltip(studySyncStatus.getLabel()));
            result.setPadding(new Insets(5, 0, 5, 0));
            return result;
        }
        return null;
    }

    /**
     * Throws NoSuchElementException for an unknown id. It throws InvalidStatusException when the
     * study is not PENDING or fails the editability check. Only SYNC_WITH_CENTRAL is changed to
     * MODIFIED_IN_LOCAL; a study CREATED_IN_LOCAL keeps that value.
     */
    public Study completeStudy(Long id) {
        Study study = studyDao.findById(id)
                .orElseThrow( () -> new NoSuchElementException(String.format("Study with %d cannot be found for completion", id)));

        if (StudyStatus.PENDING.equals(study.getStatus())) {
            if (studyEditableCheckHelper.isEditable(study.getAuthor().getLogin(), study.getStatus(), study.getSync())) {
                study.setStatus(StudyStatus.FINISHED);
                if (StudySyncStatus.SYNC_WITH_CENTRAL.equals(study.getSync())){
                    study.setSync(StudySyncStatus.MODIFIED_IN_LOCAL);
                }
            } else {
                throw new InvalidStatusException(String.format("Study with id %d cannot be completed since it's not editable", id));
            }
        } else {
            throw new InvalidStatusException(String.format("Study with id %d cannot be completed as it is not a draft, current status is %s", id, study.getStatus()));
        }

        return study;
    }

    /**
     * Admin test studies are removed from the database whatever their status. Any other study is
     * only marked DELETED, under the same PENDING and editability rules as completeStudy, so the
     * row stays for syncing.
     */
    public void deleteLocalStudy(Long id) {
        Study study = studyDao.findById(id)
                .orElseThrow( () -> new NoSuchElementException(String.format("Study with id %d cannot be found for deletion", id)));

        if (StudyScope.ADMIN_TEST.equals(study.getScope())){
            studyDao.delete(study);
        } else {
            if (StudyStatus.PENDING.equals(study.getStatus())) {
                if (studyEditableCheckHelper.isEditable(study.getAuthor().getLogin(), study.getStatus(), study.getSync())) {
                    study.setStatus(StudyStatus.DELETED);
                    if (StudySyncStatus.SYNC_WITH_CENTRAL.equals(study.getSync())) {
                        study.setSync(StudySyncStatus.MODIFIED_IN_LOCAL);
                    }
                } else {
                    throw new InvalidStatusException(String.format("Study with id %d cannot be deleted since it's not editable", id));
                }
            } else {
                throw new InvalidStatusException(String.format("Study with id %d cannot be deleted as it is not a draft, current status is %s", id, study.getStatus()));
            }
        }
    }

    /**
     * The uuid is added to the path as given, without encoding or checks.
     */
    public HttpTaskExecutionResult<Void> deleteRemoteStudy(String studyUuid) {
        return authenticatedHttpTaskExecutor.delete("/studies/" + studyUuid, Void.class);
    }

    public HttpTaskExecutionResult<UserRefDto> getStudyAuthor(String studyUuid) {
        return authenticatedHttpTaskExecutor.get("/studies/" + studyUuid + "/author", UserRefDto.class);
    }

    /**
     * Returns an array of detailed references for the studies held on the central server.
     */
    public HttpTaskExecutionResult<StudyDetailedRefDto[]> getAllSyncStudiesOnCentralServer() {
        return authenticatedHttpTaskExecutor.get("/studies/details/", StudyDetailedRefDto[].class);
    }

    /**
     * Sends a PUT to the study's author path with the new author's uuid. The server returns the
     * updated study reference.
     */
    public HttpTaskExecutionResult<StudyRefDto> setNewAuthorToStudy(String studyUuid, String newAuthorUuid) {
        return authenticatedHttpTaskExecutor.put("/studies/" + studyUuid + "/author/" + newAuthorUuid + "/", StudyRefDto.class);
    }

    /**
     * Both lookups run before the presence check. With no study found, the method returns null and
     * changes nothing. With no matching type, the study keeps its old type but can still be moved
     * from SYNC_WITH_CENTRAL to MODIFIED_IN_LOCAL. A study that is not editable causes
     * InvalidStatusException.
     */
    public StudyFx updateStudyType(StudyFx studyFx, StudyTypeFx studyTypeFx) {
        Optional<Study> optionalStudy = studyDao.findById(studyFx.getId());
        Optional<StudyType> studyType = studyTypeDao.findByIdentifierAndCatalogVersionVersion(studyTypeFx.getIdentifier(), studyTypeFx.getVersion());
        optionalStudy.ifPresent(study -> {
            if (studyEditableCheckHelper.isEditable(study.getAuthor().getLogin(), study.getStatus(), study.getSync())) {
                studyType.ifPresent(study::setStudyType);
                if (StudySyncStatus.SYNC_WITH_CENTRAL.equals(study.getSync())) {
                    study.setSync(StudySyncStatus.MODIFIED_IN_LOCAL);
                }
            } else {
                throw new InvalidStatusException(String.format("Study with id %d cannot be updated since it's not editable", study.getId()));
            }
        });

        // The returned model is rebuilt with the author's UserFx and the current login, so the UI
        // gets the updated state.
        return optionalStudy
                .map(study -> new StudyFx(study,
                        userService.getUser(study.getAuthor().getLogin()),
                        state.getCurrentUser().getLogin())
                )
                .orElse(null);
    }

    public HttpTaskExecutionResult<byte[]> getAllStudiesAsCSV(){
        return authenticatedHttpTaskExecutor.get("/reports/studies/csv", byte[].class);
    }

    /**
     * The copy is a new study for the same farm, made under the current user. Its responses are
     * re-created from the original's sequence numbers, question names and values. A study with no
     * responses, or null responses, yields an empty copy.
     */
    public Study copyStudy(Long studyId) {
        Study study = studyDao.findById(studyId)
                .orElseThrow( () -> new NoSuchElementException(String.format("Study with %d cannot be found for duplication", studyId)));

        // Identify latest final version of previous study
        StudyType newStudyType = study.getStudyType();
        // Starts from the study's own type and keeps any FINAL catalog version of the same
        // identifier that is strictly higher. For example, from version 3 with FINAL versions 2, 4
        // and 5 and a draft 6, the result is 5. If none is higher, the original type is kept even
        // when it is not FINAL.
        for (StudyType studyType : studyTypeDao.findStudyTypeByIdentifier(study.getStudyType().getIdentifier())) {
            if (studyType.getCatalogVersion().getStatus().equals(CatalogStatus.FINAL) &&
                    studyType.getCatalogVersion().getVersion() > newStudyType.getCatalogVersion().getVersion()) {
                newStudyType = studyType;
            }
        }

        // The new study's minimal catalog version is the chosen type's version, not the source
        // study's value.
        Study newStudy = createStudy(newStudyType, study.getFarm(), newStudyType.getCatalogVersion().getVersion());
        for (Response response : CollectionUtils.emptyIfNull(study.getResponses())) {
            Response newResponse = new Response(response.getSequenceNumber());
            newResponse.setQuestionName(response.getQuestionName());
            newResponse.setValue(response.getValue());
            newResponse.setStudy(newStudy);
            responseDao.save(newResponse);
        }

        LOGGER.info("Study has been copied for type '{}' and farm {}'' ", newStudyType.getIdentifier(), newStudy.getFarm().getSiren());
        return newStudy;
    }

    public void prepareQuestions(StudyFx studyFx) {
        Study study = studyDao.findById(studyFx.getId()).orElseThrow();

        // Only questions listed in the study type's contents are shown; all other catalog
        // questions are skipped.
        Set<String> questionNames = study.getStudyType().getContents().stream()
                .map(StudyTypeContent::getQuestionName)
                .collect(Collectors.toSet());

        // Editability is computed here inline, not through the helper. The study must be PENDING
        // and not OUT_OF_SYNC, and its author must be the current user.
        boolean isStudyEditable = StudyStatus.PENDING.equals(study.getStatus()) &&
                                  !StudySyncStatus.OUT_OF_SYNC.equals(study.getSync()) &&
                                  study.getAuthor().getLogin().equals(state.getCurrentUser().getLogin());

        // Collects themes that end up with nothing to display, so their questions' formulas can
        // still be registered.
        List<ThemeFx> scriptThemes = new ArrayList<>();
        // Themes, groups and questions are each sorted by their position comparator, so the FX
        // tree follows catalog order.
        study.getStudyType().getCatalogVersion().getThemes().stream()
                .sorted(Theme.THEME_POSITION_COMPARATOR)
                .forEach(theme -> {
            ThemeFx themeFx = new ThemeFx(theme, studyFx.getUuid(), studyFx.getStudyType());
            themeFx.setEditable(isStudyEditable);
            theme.getQuestionGroups().stream()
                    .sorted(QuestionGroup.GROUP_POSITION_COMPARATOR)
                    .forEach(group -> {
                        QuestionGroupFx newGroup = new QuestionGroupFx(themeFx, group);
                        group.getQuestions().stream()
                                .sorted(Question.QUESTION_POSITION_COMPARATOR)
                                .forEach(question -> {
                                    if (questionNames.contains(question.getName())) {
                                        ReferenceDataSet referenceDataSet = null;
                                        // The reference data set is loaded only for a non-blank
                                        // uuid; otherwise the question gets null.
                                        if (StringUtils.isNotBlank(question.getReferenceDataSetUuid())) {
                                            referenceDataSet = referenceDataSetDao.findReferenceDataSetByUuid(question.getReferenceDataSetUuid());
                                        }
                                        QuestionFx questionFx = new QuestionFx(newGroup, question, referenceDataSet);
                                        newGroup.getStudyQuestions().add(questionFx);
                                    }
                                });
                        // Groups with no kept questions are left out of the theme.
                        if (!newGroup.getStudyQuestions().isEmpty()) {
                            themeFx.questionGroupFxesProperty().add(newGroup);
                        }
                    });
            // A theme with content is added to the study. An empty one is kept aside and never
            // shown.
            if (!themeFx.hasNothingToDisplay()) {
                studyFx.addTheme(themeFx);
            } else {
                scriptThemes.add(themeFx);
            }
        });

        // Each question in a hidden theme puts its formula, under its name, into that question's
        // Groovy runtime context, so displayed questions can refer to it.
        scriptThemes.stream()
                .flatMap(t -> t.questionGroupFxesProperty().stream())
                .flatMap(g -> g.getStudyQuestions().stream())
                .forEach(questionFx -> questionFx.getGroovyRuntimeContext().addFormula(questionFx.getName(), questionFx.getFormula()));

        // Filling starts only after every theme is built and all formulas are registered.
        for (ThemeFx themeFx : studyFx.getThemes()) {
            studyQuestionService.fillQuestionsForTheme(themeFx, study);
        }
    }

}
