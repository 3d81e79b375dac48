/*
 * Backs a catalog designer UI by reading catalog versions from local JPA DAOs and wrapping them in
 * JavaFX model objects, then writing each edit back through the DAOs. Each create method builds an
 * entity with default names and a position, links it to its parent by id, saves and flushes it,
 * and maps it into a model tied to the parent model. Edits reach the database through listeners
 * that watch registers on model properties; these call doUpdate on the lazily injected self
 * reference me, so each write runs inside Spring's transactional proxy. Publishing a draft sends
 * report templates first, prunes study type contents that name unknown questions, then hands the
 * catalog DTO to CatalogService. Deleting a draft asks the server first and removes local studies,
 * content and the version only when that succeeds.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.dto.StudyTypeContentDto;
import be.dormevia.vision360.commons.dto.StudyTypeDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.entity.Theme;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.commons.mapper.CatalogVersionMapper;
import be.dormevia.vision360.commons.service.CommonCatalogVersionServiceHelper;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.dao.HelperDao;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeContentDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.ThemeDao;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.designer.DesignElementFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerCatalogFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerQuestionGroupFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerReferenceDataSetFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerStudyTypeFx;
import be.dormevia.vision360.ui.fx.model.designer.DesignerThemeFx;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DesignerService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignerService.class);
    private final CatalogVersionDao catalogVersionDao;
    private final ReferenceDataSetDao referenceDataSetDao;
    private final ReferenceDataDao referenceDataDao;
    private final CatalogService catalogService;
    private final ReportingTemplateService reportingTemplateService;
    private final StudyTypeDao studyTypeDao;
    private final ThemeDao themeDao;
    private final QuestionGroupDao questionGroupeDao;
    private final QuestionDao questionDao;
    private final StudyTypeContentDao studyTypeContentDao;
    private final HelperDao helperDao;
    private final StudyService studyService;
    private final DesignerService me;

    public DesignerService(CatalogVersionDao catalogVersionDao,
                           ReferenceDataSetDao referenceDataSetDao,
                           ReferenceDataDao referenceDataDao,
                           CatalogService catalogService,
                           ReportingTemplateService reportingTemplateService,
                           HelperDao helperDao,
                           StudyTypeDao studyTypeDao,
                           ThemeDao themeDao,
                           QuestionGroupDao questionGroupeDao,
                           QuestionDao questionDao,
                           StudyService studyService,
                           StudyTypeContentDao studyTypeContentDao,
                           @Lazy DesignerService me)
    {
        this.catalogVersionDao = catalogVersionDao;
        this.referenceDataSetDao = referenceDataSetDao;
        this.referenceDataDao = referenceDataDao;
        this.catalogService = catalogService;
        this.reportingTemplateService = reportingTemplateService;
        this.helperDao = helperDao;
        this.themeDao = themeDao;
        this.questionGroupeDao = questionGroupeDao;
        this.studyTypeDao = studyTypeDao;
        this.questionDao = questionDao;
        this.studyTypeContentDao = studyTypeContentDao;
        this.studyService = studyService;
        this.me = me;
    }

    /**
     *
     * @return the list of CatalogVersions
     */
    @Transactional
    public Collection<CatalogVersionRefDto> getCatalogVersions()
    {
        // Reads every catalog version and maps it to a light reference DTO while the transaction
        // is still open.
        return new CatalogVersionMapper().toRefDtos(catalogVersionDao.findAll());
    }

    /**
     *
     * @param uuid
     * @return the detail of a CatalogVersion
     */
    @Transactional
    public DesignerCatalogFx getCatalogFx(String uuid)
    {
        // Expects the uuid to match an existing version; the model is built with the version
        // number and the proxied self reference, then filled from the entity.
        CatalogVersion catalogVersion = catalogVersionDao.findByUuid(uuid);
        return new DesignerCatalogFx(me, catalogVersion.getVersion()).map(catalogVersion);
    }

    @Transactional
    public DesignerReferenceDataSetFx createRefDataSet(DesignerCatalogFx catalog, String referenceDataSetName)
    {
        ReferenceDataSet referenceDataSet = new ReferenceDataSet();
        referenceDataSet.setName(referenceDataSetName);
        referenceDataSet.setDisplayName(referenceDataSetName);
        // Links the new set to the catalog by the catalog model's id; the given name is used as
        // both technical and display name.
        referenceDataSet.setCatalogVersion(helperDao.getCatalogVersionReference(catalog.getId().get()));
        // saveAndFlush writes the row now, so a generated id and any constraint failure exist
        // before the entity is mapped into the returned model.
        referenceDataSetDao.saveAndFlush(referenceDataSet);
        return new DesignerReferenceDataSetFx(catalog).map(referenceDataSet);
    }

    @Transactional
    public DesignerStudyTypeFx createStudyType(DesignerCatalogFx catalog, String studyTypeIdentifer)
    {
        StudyType studyType = new StudyType();
        studyType.setIdentifier(studyTypeIdentifer);
        studyType.setCatalogVersion(helperDao.getCatalogVersionReference(catalog.getId().get()));
        studyTypeDao.saveAndFlush(studyType);
        return new DesignerStudyTypeFx(catalog).map(studyType);
    }

    @Transactional
    public DesignerThemeFx createTheme(DesignerCatalogFx catalog, int position)
    {
        Theme childEntity = new Theme();
        // For position 3 this gives the name "Theme_3" and the display name "Theme 3".
        childEntity.setName("Theme_"+position);
        childEntity.setDisplayName("Theme "+position);
        childEntity.setPosition(position);
        childEntity.setCatalogVersion(helperDao.getCatalogVersionReference(catalog.getId().get()));
        themeDao.saveAndFlush(childEntity);
        return new DesignerThemeFx(catalog).map(childEntity);
    }

    @Transactional
    public DesignerQuestionGroupFx createQuestionGroup(DesignerThemeFx parentFx, int position)
    {
        QuestionGroup childEntity = new QuestionGroup();
        // For position 2 this gives the name "Groupe_2" and the display name "Groupe 2".
        childEntity.setName("Groupe_"+position);
        childEntity.setDisplayName("Groupe "+position);
        childEntity.setPosition(position);
        // New groups always start as LINEAR, with one column should they become a TABLE (the
        // study editor lays a table out getColumnCount cells per row).
        childEntity.setQuestionGroupType(QuestionGroupType.LINEAR);
        childEntity.setColumnCount(1);
        // The group is attached to the theme whose id the parent model holds.
        childEntity.setTheme(helperDao.getStudyThemeReference(parentFx.getId().get()));
        questionGroupeDao.saveAndFlush(childEntity);
        return new DesignerQuestionGroupFx(parentFx).map(childEntity);
    }

    @Transactional
    public DesignerQuestionFx createQuestion(DesignerQuestionGroupFx parentFx, final String name, final int groupPosition, final int questionPosition)
    {
        // The constructor gets the uuid of the group's grandparent model, the parent of its theme.
        Question childEntity = new Question(parentFx.getParent().getParent().getUuid().getValue());
        // Name is sanitized theme name, raw question name, group position and question position
        // joined by underscores; theme "Theme 1", name "weight", positions 2 and 5 give
        // "Theme1_weight_2_5". Only the theme name is sanitized.
        childEntity.setName(sanitize(parentFx.getParent().getName().get())+"_"+name+"_"+groupPosition+"_"+questionPosition);
        childEntity.setDisplayName(name);
        childEntity.setPosition(questionPosition);
        // New questions default to NUMERIC, with the stored type name "java.math.BigDecimal".
        childEntity.setQuestionType(QuestionType.NUMERIC);
        childEntity.setGroovyType(BigDecimal.class.getName());
        childEntity.setQuestionGroup(helperDao.getStudySubThemeReference(parentFx.getId().get()));
        questionDao.saveAndFlush(childEntity);
        return new DesignerQuestionFx(parentFx).map(childEntity);
    }

    String sanitize(String s)
    {
        // Removes every character outside ASCII letters and digits, so "Thème 1" becomes "Thme1";
        // a null argument throws.
        return s.replaceAll("[^A-Za-z0-9]", "");
    }

    @Transactional
    public void delete(DesignerReferenceDataSetFx modelElement)
    {
        // Each delete overload removes one row by the id held in the model; the model object
        // itself stays with the caller.
        referenceDataSetDao.deleteById(modelElement.getId().get());
    }

    @Transactional
    public void delete(DesignerStudyTypeFx modelElement)
    {
        studyTypeDao.deleteById(modelElement.getId().get());
    }

    @Transactional
    public void delete(DesignerThemeFx modelElement)
    {
        themeDao.deleteById(modelElement.getId().get());
    }

    @Transactional
    public void delete(DesignerQuestionGroupFx modelElement)
    {
        questionGroupeDao.deleteById(modelElement.getId().get());
    }

    @Transactional
    public void delete(DesignerQuestionFx modelElement)
    {
        questionDao.deleteById(modelElement.getId().get());
    }

    /**
     * SUPPORTS because registering a listener needs no transaction of its own; the writes happen
     * later, when the listener fires.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public <D, T> void watch(ReadOnlyProperty<T> watchedProperty, D dao, DaoUpdateFunction<D, T> updateFunction)
    {
        // The listener stays on the property for as long as the property lives and fires on every
        // change notification.
        watchedProperty.addListener((ObservableValue<? extends T> observableValue, T oldValue, T newValue) ->
        {
            // Objects.equals handles null on either side and skips a write when the value did not
            // really change.
            if (!Objects.equals(oldValue, newValue))
            {
                // The property's bean must be a DesignElementFx, otherwise the cast throws.
                DesignElementFx bean = (DesignElementFx) watchedProperty.getBean();
                LOGGER.debug("Update {}:{}.{} : '{}' -> '{}'", bean.getClass().getSimpleName(), bean.getUuid().get(), watchedProperty.getName(), oldValue, newValue);
                // Goes through me, not this, so doUpdate runs in its own transaction through the
                // proxy, with the id of the bean that owns the property.
                me.doUpdate(dao, updateFunction, bean.getId().get(), newValue);
            }
        });
    }

    @Transactional
    public <D, T> void doUpdate(D dao, DaoUpdateFunction<D, T> updateFunction, long id, T value)
    {
        // The passed function decides what is written; this method only supplies the transaction
        // around it.
        updateFunction.update(dao, id, value);
    }

    @Transactional
    public <D extends CrudRepository> void doDelete(D dao, long id)
    {
        LOGGER.debug("{}.deleteById({})", dao.getClass().getSimpleName(), id);
        // Any CrudRepository can be passed; the row is removed by id inside this method's
        // transaction.
        dao.deleteById(id);
    }

    @Transactional
    public <D extends JpaRepository<T, ?>, T> T doSave(D dao, T instance)
    {
        LOGGER.debug("Create {}", instance);
        // Callers should keep the returned entity, since save may return a different instance than
        // the one passed in.
        return dao.save(instance);
    }

    /**
     * First, sends the report templates and removes the contents referencing unknown questions
     * Then, sends the publish order to the server
     *
     *  @param catalogVersionUuid
     * @return the result of the publish request
     */
    @Transactional
    public HttpTaskExecutionResult<Boolean> publishCatalog(final String catalogVersionUuid)
    {
        // An unknown uuid skips the if block and falls to the generic error result below.
        CatalogVersion catalogVersionToPublish = catalogVersionDao.findByUuid(catalogVersionUuid);
        if (catalogVersionToPublish != null)
        {
            // Only a DRAFT version is published; any other status logs twice and returns
            // INVALID_VALUE.
            if (CatalogStatus.DRAFT.equals(catalogVersionToPublish.getStatus()))
            {
                LOGGER.info("CatalogVersion v.{} is ready to be published", catalogVersionToPublish.getVersion());
                try
                {
                    // Templates go out before anything else; an HttpException from any of them
                    // stops the publish before local pruning or the publish request.
                    sendReportTemplates(catalogVersionToPublish);
                }
                catch (HttpException e)
                {
                    LOGGER.error("An error occurred while pushing the report templates for catalogVersionUuid: {}", catalogVersionUuid);
                    return HttpTaskExecutionResult.of(null, ErrorCode.INVALID_VALUE);
                }
                // The DTO is built from the entity, then pruned in place, so the server receives
                // only contents whose questions exist in the catalog.
                CatalogVersionDto catalogVersionDto = new CatalogVersionMapper().toDto(catalogVersionToPublish);
                unlinkedQuestions(catalogVersionDto);
                return catalogService.publishCatalog(catalogVersionDto);
            }
            LOGGER.error("CatalogVersion v.{} is not a DRAFT !", catalogVersionToPublish.getVersion());
        }
        LOGGER.error("An error occurred while publishing catalog version [catalogVersionUuid: {}]", catalogVersionUuid);
        return HttpTaskExecutionResult.of(null, ErrorCode.INVALID_VALUE);
    }

    /**
     * <p>
     * a few details about this method's workflow:
     * 1. Create a Set to keep track of the questionNames we may need to unlink (= remove) from the catalog
     * 2. Create a Set with all the questionNames that survived until this point (evaluation time)
     * 3. Each study type can have different set of questions linked to it. So we must iterate through all
     * of them
     * 4. get the questionNames from the study type we're currently evaluating
     * 5. check if we have the questionName defined in the current catalog version evaluation
     * 6. if we don't we want to keep track on what was removed
     * 7. remove the contents referencing unknown questions from the current study type
     * 8. delete the removed contents from the database
     *
     * @param catalogVersionDto
     */
    private void unlinkedQuestions(CatalogVersionDto catalogVersionDto)
    {
        // The set is shared across all study types, so each deletion query gets every unknown name
        // found so far, not only those of the current type.
        Set<String> referenceToUnknownQuestions = new HashSet<>();
        Set<String> questionNamesFromCatalog = catalogVersionDto.getQuestionNames();
        for (StudyTypeDto studyType : CollectionUtils.emptyIfNull(catalogVersionDto.getStudyTypes()))
        {
            for (StudyTypeContentDto studyTypeContentDto : CollectionUtils.emptyIfNull(studyType.getContents()))
            {
                // Example: catalog questions {q1, q2} and contents naming q1 and q3 add q3 here.
                if (!questionNamesFromCatalog.contains(studyTypeContentDto.getQuestionName()))
                {
                    referenceToUnknownQuestions.add(studyTypeContentDto.getQuestionName());
                }
            }
            // Drops the matching contents from the DTO sent to the server.
            studyType.getContents().removeIf(stc -> referenceToUnknownQuestions.contains(stc.getQuestionName()));
            // Removes the same contents from the local database, by study type uuid and question
            // name.
            studyTypeContentDao.deleteStudyTypeContentsByStudyType_UuidAndQuestionNameIn(studyType.getUuid(), referenceToUnknownQuestions);
        }
        LOGGER.info("{} questionNames were removed from study type content", referenceToUnknownQuestions.size());
    }


    /**
     * Deletes the draft catalog on the server, then locally with its studies and content
     * @param catalogVersionUuid
     * @return true if the catalog version was deleted
     */
    @Transactional
    public boolean deleteDraftCatalog(final String catalogVersionUuid)
    {
        // The server is asked first; a null or error result leaves all local data untouched and
        // returns false.
        HttpTaskExecutionResult<Boolean> result = catalogService.deleteDraftCatalog(catalogVersionUuid);
        if (result != null && !result.isError())
        {
            // If the server deleted the draft but it is not found locally, the method logs and
            // returns false.
            CatalogVersion catalogVersionToDelete = catalogVersionDao.findByUuid(catalogVersionUuid);
            if (catalogVersionToDelete != null)
            {
                for (StudyType studyType : CollectionUtils.emptyIfNull(catalogVersionToDelete.getStudyTypes()))
                {
                    for (Study study : CollectionUtils.emptyIfNull(studyType.getStudies()))
                    {
                        // Every local study of every study type is removed before the catalog
                        // content and the version row.
                        this.studyService.deleteLocalStudy(study.getId());
                    }
                }
                // The helper is built on each call from this service's DAOs and deletes themes,
                // groups, questions, study types, contents and reference data of the version.
                CommonCatalogVersionServiceHelper helper = new CommonCatalogVersionServiceHelper(themeDao, questionGroupeDao, questionDao, studyTypeDao, studyTypeContentDao, referenceDataSetDao, referenceDataDao);
                helper.deleteAllCatalogContent(catalogVersionToDelete);
                this.catalogVersionDao.delete(catalogVersionToDelete);
                return true;
            }
        }
        LOGGER.error("An error occurred while deleting a catalog version [catalogVersionUuid: {}]", catalogVersionUuid);
        return false;
    }

    /**
     * Send all the report templates to the server and check their validation
     *
     * @param catalogVersion
     * @throws HttpException
     */
    private void sendReportTemplates(CatalogVersion catalogVersion) throws HttpException
    {
        LOGGER.info("Sending/Checking reporting templates");
        // Only study types with a non-blank report hash send a template; the first HttpException
        // stops the loop, so the types after it are not sent.
        for (StudyType studyType : CollectionUtils.emptyIfNull(catalogVersion.getStudyTypes()))
        {
            if (StringUtils.isNotBlank(studyType.getReportHash()))
            {
                LOGGER.info("Sending reporting template for StudyType '{}'", studyType.getIdentifier());
                reportingTemplateService.sendReportingTemplate(studyType.getReportHash());
            }
            else
            {
                LOGGER.info("StudyType '{}' does not have any report template", studyType.getIdentifier());
            }
        }
    }

    /**
     * These accessors return the injected collaborators unchanged; any of the DAOs can serve as
     * the dao argument of watch, doUpdate, doDelete or doSave.
     */
    public CatalogVersionDao getCatalogVersionDao()
    {
        return catalogVersionDao;
    }

    public ReferenceDataSetDao getReferenceDataSetDao()
    {
        return referenceDataSetDao;
    }

    public ReferenceDataDao getReferenceDataDao()
    {
        return referenceDataDao;
    }

    public CatalogService getCatalogService()
    {
        return catalogService;
    }

    public ReportingTemplateService getReportingTemplateService()
    {
        return reportingTemplateService;
    }

    public StudyTypeDao getStudyTypeDao()
    {
        return studyTypeDao;
    }

    public ThemeDao getThemeDao()
    {
        return themeDao;
    }

    public QuestionGroupDao getQuestionGroupeDao()
    {
        return questionGroupeDao;
    }

    public QuestionDao getQuestionDao()
    {
        return questionDao;
    }

    public StudyTypeContentDao getStudyTypeContentDao()
    {
        return studyTypeContentDao;
    }

    public HelperDao getHelperDao()
    {
        return helperDao;
    }

    /**
     * Receives the DAO, the entity id and the new property value; doUpdate calls it inside a
     * transaction.
     */
    @FunctionalInterface
    public interface DaoUpdateFunction<D, T>
    {
        void update(D dao, long id, T value);
    }
}
