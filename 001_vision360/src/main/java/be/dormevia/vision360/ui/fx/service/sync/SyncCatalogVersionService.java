package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.mapper.CatalogVersionMapper;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.service.CatalogService;

import java.util.Collection;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * As its name suggests, the aim of this service is to get
 * information about existing catalogs in local database,
 * and make a request to the Vision server to get the missing ones.
 */
@Service
public class SyncCatalogVersionService extends SyncServiceTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncCatalogVersionService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final CatalogVersionDao catalogVersionDao;
    private final CatalogService catalogService;

    public SyncCatalogVersionService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor,
                                     CatalogVersionDao catalogVersionDao,
                                     CatalogService catalogService) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.catalogVersionDao = catalogVersionDao;
        this.catalogService = catalogService;
    }

    /**
     * This always throws, so callers must only pull catalog versions.
     */
    @Override
    public void syncPush() {
        // This entity is only there to be pulled, no push is envisaged
        throw new NotImplementedException();
    }

    @Override
    @Transactional
    public void syncPull() {

        LOGGER.info("Getting info of existing catalogs in local database ...");
        // The references of every local version are sent so the server can answer with the ones
        // absent from this list.
        Collection<CatalogVersionRefDto> existingCatalogs = new CatalogVersionMapper().toRefDtos(catalogVersionDao.findAll());
        LOGGER.info("Let's call the server for the missing ones ...");

        // Call the server to get the missing ones !
        HttpTaskExecutionResult<CatalogVersionDto[]> result = authenticatedHttpTaskExecutor
                .put("/catalogs/missing/", CatalogVersionDto[].class, existingCatalogs);

        // A null result, an error flag or an absent body are all treated as a failure.
        if (result != null && !result.isError() && result.getResponseData().isPresent()) {

            // Server answered. As it should
            if (result.getResponseData().get().length > 0) {

                // Wow. We really get some catalogs from the server ! One more step to go.
                LOGGER.info("Got {} catalogs from the server", result.getResponseData().get().length);

                for (CatalogVersionDto refDetails: result.getResponseData().get()) {

                    // Get details for this catalog !
                    LOGGER.info("Now save the details of version {} of the catalog", refDetails.getVersion());
                    // Each save joins the transaction of this method. A later exception rolls back
                    // catalogs already saved in this pull.
                    catalogService.saveCatalogVersionInLocalDatabase(refDetails);
                }

            } else {
                LOGGER.info("We have all catalogs locally. Good news !");
            }

        } else {
            // Uses the server error code when present, otherwise "no error code".
            String errorMessage = "HttpTaskExecution finished with an error " + (result != null && result.getErrorCode().isPresent() ? result.getErrorCode().get() : "no error code");
            LOGGER.error(errorMessage);
            // Throwing here stops the rest of the sync chain, because SyncService does not catch
            // it.
            throw new RuntimeException(errorMessage);
        }
    }

}
