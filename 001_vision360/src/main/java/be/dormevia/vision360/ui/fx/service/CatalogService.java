/*
 * Gives the client access to catalog versions in two ways: local database reads and writes, and
 * requests to the server's catalogs endpoints through the authenticated HTTP executor. Server
 * calls return their HttpTaskExecutionResult unchanged, and this class does not update local data
 * from them itself. Catalog data received as a DTO is persisted separately through
 * saveCatalogVersionInLocalDatabase. precompileLatestCatalog loads the newest local catalog and
 * compiles every question formula into the Groovy VM's cache, keyed by that catalog's version.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.commons.service.CommonCatalogVersionServiceHelper;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionDao;
import be.dormevia.vision360.ui.fx.dao.QuestionGroupDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeContentDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.ThemeDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.CatalogVersionFx;
import be.dormevia.vision360.ui.fx.model.utils.ClassNodeConverter;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyCompiler;
import be.dormevia.vision360.ui.fx.model.utils.impl.GroovyVM;

import com.google.common.base.Strings;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CatalogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CatalogService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final CatalogVersionDao catalogVersionDao;
    private final QuestionDao questionDao;
    private final QuestionGroupDao questionGroupDao;
    private final StudyTypeContentDao studyTypeContentDao;
    private final StudyTypeDao studyTypeDao;
    private final ThemeDao themeDao;
    private final ReferenceDataSetDao referenceDataSetDao;
    private final ReferenceDataDao referenceDataDao;


    public CatalogService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor,
                          CatalogVersionDao catalogVersionDao,
                          QuestionDao questionDao,
                          QuestionGroupDao questionGroupDao,
                          StudyTypeContentDao studyTypeContentDao,
                          StudyTypeDao studyTypeDao,
                          ThemeDao themeDao,
                          ReferenceDataSetDao referenceDataSetDao,
                          ReferenceDataDao referenceDataDao) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.catalogVersionDao = catalogVersionDao;
        this.questionDao = questionDao;
        this.questionGroupDao = questionGroupDao;
        this.studyTypeContentDao = studyTypeContentDao;
        this.studyTypeDao = studyTypeDao;
        this.themeDao = themeDao;
        this.referenceDataSetDao = referenceDataSetDao;
        this.referenceDataDao = referenceDataDao;
    }

    /**
     * Maps each local catalog version with the given status to a CatalogVersionFx, keeping the
     * DAO's ordering.
     */
    public List<CatalogVersionFx> getCatalogByStatus(CatalogStatus catalogStatus) {
        return catalogVersionDao.findAllByStatusOrderByVersionDesc(catalogStatus).stream().map(CatalogVersionFx::new).collect(Collectors.toList());
    }

    /**
     * Sends a PUT to the status endpoint for this catalog's uuid with FINAL as the target status
     * and the DTO as the body, and expects a Boolean back.
     */
    public HttpTaskExecutionResult<Boolean> publishCatalog(CatalogVersionDto catalogVersion) {
        return authenticatedHttpTaskExecutor.put("/catalogs/"+catalogVersion.getUuid()+"/status/"+CatalogStatus.FINAL.name()+"/", Boolean.class, catalogVersion);
    }

    /**
     * Sends a DELETE for the catalog uuid and expects a Boolean back.
     */
    public HttpTaskExecutionResult<Boolean> deleteDraftCatalog(String catalogVersionUuid) {
        return authenticatedHttpTaskExecutor.delete("/catalogs/"+catalogVersionUuid+"/", Boolean.class);
    }

    /**
     * Sends the parent catalog's uuid as the POST body and expects the newly created version's DTO
     * back.
     */
    public HttpTaskExecutionResult<CatalogVersionDto> createNextCatalogVersion(String parentCatalogUuid) {
        return authenticatedHttpTaskExecutor.post("/catalogs/", CatalogVersionDto.class, parentCatalogUuid);
    }

    /**
     * Runs in its own transaction, suspending any caller's, so the saved catalog and its content
     * commit or roll back on their own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void saveCatalogVersionInLocalDatabase(CatalogVersionDto dto) {
        CatalogVersion catalogVersion = new CatalogVersion(dto.getUuid());
        catalogVersion.setVersion(dto.getVersion());
        // The local version and the server-side version start out equal, because the data comes
        // straight from the server.
        catalogVersion.setVersionOnServer(dto.getVersion());
        catalogVersion.setStatus(dto.getStatus());
        // The entity returned by save is reused, so the helper attaches the themes, questions,
        // study types and reference data to the persisted instance.
        catalogVersion = catalogVersionDao.save(catalogVersion);
        CommonCatalogVersionServiceHelper helper = new CommonCatalogVersionServiceHelper(
                themeDao, questionGroupDao, questionDao, studyTypeDao, studyTypeContentDao, referenceDataSetDao, referenceDataDao
        );
        helper.populateCatalogVersion(catalogVersion, dto);
    }

    /**
     * Read-only transaction, so that the themes, groups and questions of the loaded catalog can be
     * traversed inside it.
     */
    @Transactional(readOnly = true)
    public void precompileLatestCatalog() {
        CatalogVersion latestCatalog = catalogVersionDao.findLatestCatalogVersion();
        if(latestCatalog != null) {
            LOGGER.info("Latest catalog version is {}", latestCatalog.getVersion());
            // The compiler is obtained from the caching VM for this catalog version, so compiled
            // formulas are stored under that version.
            GroovyCompiler compiler = GroovyVM.cachingVM().createCompiler(latestCatalog.getVersion());
            // Flattens themes into their question groups and the groups into their questions,
            // giving every question in the catalog.
            List<Question> questions = latestCatalog.getThemes().stream().flatMap(t -> t.getQuestionGroups().stream()).flatMap(g -> g.getQuestions().stream()).collect(Collectors.toList());
            // Declare all variable types first so formulas can reference any question
            for(Question q: questions) {
                compiler.setVariableType(q.getName(), ClassNodeConverter.asGenericClassNode(q.getGroovyType()));
            }
            for(Question q: questions) {
                String formula = q.getFormula();
                // Questions with a null or empty formula are skipped; each remaining formula is
                // requested and compiled right away, one question at a time.
                if(!Strings.isNullOrEmpty(formula)) {
                    compiler.requestCompile(q.getName(), formula).compile();
                }
            }
            LOGGER.info("Catalogue {} is now precompiled in the cache", latestCatalog.getVersion());
        }
    }

}
