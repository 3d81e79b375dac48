/*
 * Runs the full server synchronization as a fixed chain of seven steps, reporting progress and a
 * French status message through the given TaskProgressTracker. sync first checks through
 * InternetConnectionService that the server is reachable, and aborts with a log entry if it is
 * not. doSync then pushes local studies, pulls farms, users, catalog versions and reporting
 * templates, and finally pulls studies. The steps run in turn on the calling thread, and an
 * exception from any service skips the steps after it.
 */
package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.ui.fx.executor.TaskProgressTracker;
import be.dormevia.vision360.ui.fx.service.InternetConnectionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class SyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncService.class);

    private final ApplicationEventPublisher applicationEventPublisher;
    private final SyncFarmService syncFarmService;
    private final SyncStudyService syncStudyService;
    private final SyncCatalogVersionService syncCatalogVersionService;
    private final SyncUserService syncUserService;
    private final SyncReportingTemplateService syncReportingTemplateService;
    private final InternetConnectionService internetConnectionService;

    public SyncService(ApplicationEventPublisher applicationEventPublisher, SyncFarmService syncFarmService, SyncStudyService syncStudyService, SyncCatalogVersionService syncCatalogVersionService, SyncUserService syncUserService, SyncReportingTemplateService syncReportingTemplateService, InternetConnectionService internetConnectionService) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.syncFarmService = syncFarmService;
        this.syncStudyService = syncStudyService;
        this.syncCatalogVersionService = syncCatalogVersionService;
        this.syncUserService = syncUserService;
        this.syncReportingTemplateService = syncReportingTemplateService;
        this.internetConnectionService = internetConnectionService;
    }

    /**
     * Returns normally in both branches. An unreachable server is only logged, and the tracker
     * then receives no progress at all.
     */
    public void sync(TaskProgressTracker taskProgressTracker) {

        if (isServerReadyToSync()) {
            LOGGER.info("Server seems ready. Let's sync !");
            doSync(taskProgressTracker);
        } else {
            LOGGER.error("Server is not ready to sync, sorry. Aborted !");
        }
    }

    private void doSync(TaskProgressTracker taskProgressTracker) {

        // Must equal the number of updateProgress calls below. After step 3, for example, the
        // tracker gets 3 of 7, about 43 percent.
        final int maxSyncSteps = 7;

        // Step 1
        taskProgressTracker.updateProgress(1, maxSyncSteps);

        LOGGER.info("Sync: Let's start by pushing local 'studies'");
        // Local studies are pushed before any pull, so they reach the server before step 6 pulls
        // studies back.
        syncStudyService.syncPush();
        LOGGER.info("Push local studies just finished.");

        // Step 2
        taskProgressTracker.updateProgress(2, maxSyncSteps);

        LOGGER.info("Sync: Let's start 'Farms'");
        taskProgressTracker.updateMessage("Synchronisation des exploitations ...");
        syncFarmService.syncPull();
        LOGGER.info("Sync farms just finished.");

        // Step 3
        taskProgressTracker.updateProgress(3, maxSyncSteps);

        LOGGER.info("Sync: Let's start 'Users'");
        taskProgressTracker.updateMessage("Synchronisation des utilisateurs ...");
        syncUserService.syncPull();
        LOGGER.info("Sync users just finished. Let's update progress !");

        // Step 4
        taskProgressTracker.updateProgress(4, maxSyncSteps);

        LOGGER.info("Sync: Let's start 'Catalog Versions'");
        taskProgressTracker.updateMessage("Synchronisation des catalogues ...");
        // This pull and the farm pull throw a RuntimeException when the server answers with an
        // error. That ends the chain here, and progress stays at the last value set.
        syncCatalogVersionService.syncPull();
        LOGGER.info("Sync catalog versions just finished. Let's update progress !");

        // Step 5
        taskProgressTracker.updateProgress(5, maxSyncSteps);

        LOGGER.info("Sync: Let's start 'reporting templates'");
        taskProgressTracker.updateMessage("Synchronisation des rapports ...");
        syncReportingTemplateService.syncPull();
        LOGGER.info("Sync reporting templates just finished. Let's update progress !");

        // Step 6
        taskProgressTracker.updateProgress(6, maxSyncSteps);

        LOGGER.info("Sync: Let's start 'Studies'");
        taskProgressTracker.updateMessage("Synchronisation des études ...");
        // Studies are pulled last, only after every other pull in the chain has finished.
        syncStudyService.syncPull();
        LOGGER.info("Sync study just finished. Let's update progress !");

        // Step 7
        taskProgressTracker.updateProgress(7, maxSyncSteps);

        LOGGER.info("Sync chain is finished.");
        taskProgressTracker.updateMessage("Synchronisation terminée !");

    }

    /**
     * The check uses isVisionServerReachable, not the isConnectedToInternet check that
     * LogsEmailService relies on.
     */
    private boolean isServerReadyToSync() {
        boolean isConnectionAvailable = internetConnectionService.isVisionServerReachable();

        if (!isConnectionAvailable) {
            LOGGER.error("Server is not ready to sync.");
        }

        return isConnectionAvailable;
    }

}
