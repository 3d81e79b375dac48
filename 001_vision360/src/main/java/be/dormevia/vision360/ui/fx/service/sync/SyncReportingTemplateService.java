/*
 * Downloads the reporting templates that local study types refer to but that are not stored yet.
 * syncPull first gathers the distinct missing hashes by checking each study type against
 * ReportingTemplateDao. It then fetches them through ReportingTemplateService on its own
 * two-thread pool and waits until all are handled. A failure for one hash is only logged, so it
 * neither stops the others nor makes syncPull throw. syncPush always throws.
 */
package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.commons.dto.ReportingTemplateDto;
import be.dormevia.vision360.commons.entity.ReportingTemplate;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.ReportingTemplateService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Aim of this service is to check if the reporting template of each study type exists in local database.
 * Each study type whose report hash is not blank and has no matching template in local database
 * gets its template requested from the server.
 */
@Service
public class SyncReportingTemplateService extends SyncServiceTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncReportingTemplateService.class);

    private final ReportingTemplateDao reportingTemplateDao;
    private final ReportingTemplateService reportingTemplateService;
    private final StudyTypeDao studyTypeDao;

    public SyncReportingTemplateService(ReportingTemplateDao reportingTemplateDao,
                                        ReportingTemplateService reportingTemplateService,
                                        StudyTypeDao studyTypeDao) {
        this.reportingTemplateDao = reportingTemplateDao;
        this.reportingTemplateService = reportingTemplateService;
        this.studyTypeDao = studyTypeDao;
    }

    @Override
    public void syncPush() {
        throw new NotImplementedException();
    }

    @Override
    @Transactional
    public void syncPull() {

        LOGGER.info("Let's start with reporting templates sync");

        Collection<StudyType> studyTypes = studyTypeDao.findAll();
        LOGGER.info("There are {} study types in local DB", studyTypes.size());

        // Find the missing reporting templates (the ones needed by study types)

        Set<String> templatesToGrabHashes = new HashSet<>();

        for (StudyType studyType : CollectionUtils.emptyIfNull(studyTypes)) {
            // The DAO lookup runs before the blank check, so a blank hash with no stored template
            // is logged as unsyncable rather than requested.
            if (reportingTemplateDao.findReportingTemplateByHash(studyType.getReportHash()) == null) {
                if (StringUtils.isNotBlank(studyType.getReportHash())) {
                    LOGGER.info("Reporting template with hash = {} is missing in my local database", studyType.getReportHash());
                    // A set, so study types that share a hash cause a single request: three study
                    // types over two distinct missing hashes give two downloads.
                    templatesToGrabHashes.add(studyType.getReportHash());
                } else {
                    LOGGER.info("This study type \"{}\" has an empty hash. Unable to sync", studyType.getIdentifier());
                }
            }
        }

        if (templatesToGrabHashes.isEmpty()) {
            LOGGER.info("We have all reporting templates locally. Good news !");
        } else {
            LOGGER.info("There are {} reporting template(s) missing in my local database. Let's get them !", templatesToGrabHashes.size());

            // Retrieve the templates on a pool of 2 threads and block (get) until they are all handled
            ForkJoinPool customThreadPool = new ForkJoinPool(2);

            try {
                // The parallel stream runs inside a task submitted to this pool, so its work uses
                // the pool's threads instead of the common pool. get() blocks syncPull until every
                // hash has been handled.
                customThreadPool.submit(() -> templatesToGrabHashes.parallelStream().forEach(hash -> {

                    // Catching per hash keeps one failed request or save from ending the rest of
                    // the stream.
                    try {
                        LOGGER.info("Let's ask for template with hash = {}", hash);

                        HttpTaskExecutionResult<ReportingTemplateDto> result = reportingTemplateService.getReportingTemplate(hash);

                        // A null result, an error flag or a missing body all skip the save. When
                        // the result is null, or it has no body but no error flag, the logged
                        // error code is null.
                        if (result == null || (result.isError() || (!result.getResponseData().isPresent()))) {
                            LOGGER.error("An error occurred while retrieving the template. The error code received from the server is {}", result != null && result.isError() ? result.getErrorCode().get() : null);
                        } else {
                            LOGGER.info("Reporting template with hash = {} is ready to be saved !", result.getResponseData().get().getHash());

                            // The entity reuses the UUID sent by the server and copies its hash
                            // and template data.
                            ReportingTemplate reportingTemplate = new ReportingTemplate(result.getResponseData().get().getUuid());
                            reportingTemplate.setHash(result.getResponseData().get().getHash());
                            reportingTemplate.setData(result.getResponseData().get().getData());

                            reportingTemplateDao.save(reportingTemplate);
                        }
                    } catch (Exception e) {
                        LOGGER.error("An unknown error occurred while retrieving the template with hash = '{}'", hash, e);
                    }
                })).get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("An unknown error interrupted template retrieval", e);
            } finally {
                // A new pool is made on each run, so it is shut down in finally whatever the
                // outcome, releasing its threads.
                customThreadPool.shutdown();
            }
        }
    }
}
