/*
 * Checks the rules behind the study tab's actions at the service and state level, without the main
 * window. A synced study becomes MODIFIED_IN_LOCAL when migrated and DELETED when removed, a copy
 * takes the newest catalog, and another author's study refuses both changes.
 * ApplicationStateImpl's two flags follow the connection info it is given. Each client test starts
 * from a fresh home and a restarted server, logs in, syncs, and closes its client in a finally
 * block. reload reads a study back by uuid so that each assertion sees the stored state.
 */
package be.dormevia.vision360.ui.fx.controller.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.ClientTestSupport;
import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.dao.StudyDao;
import be.dormevia.vision360.ui.fx.exception.InvalidStatusException;
import be.dormevia.vision360.ui.fx.model.StudyFx;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;
import be.dormevia.vision360.ui.fx.service.FarmService;
import be.dormevia.vision360.ui.fx.service.StudyService;
import be.dormevia.vision360.ui.fx.service.StudyTypeService;
import be.dormevia.vision360.ui.fx.service.UserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.fx.state.ApplicationStateImpl;

import org.junit.jupiter.api.Test;

/**
 * The rules the workspace's study jobs rest on: which studies may be migrated or deleted, what a
 * change does to a study already on the central server, which catalog a copy takes, and when the
 * logs may be sent without the server.
 */
class StudyListRulesTest {

    @Test
    void aStudyOnTheServerIsFlaggedWhenMigratedOrDeletedAndACopyTakesTheNewestCatalog() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport admin = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        try {
            // The first sync brings the catalog and farms that newStudy needs, and the second
            // sends the new study, which then counts as synced with the central server.
            admin.sync();
            Study study = newStudy(admin);
            admin.sync();
            assertEquals(StudySyncStatus.SYNC_WITH_CENTRAL, reload(admin, study).getSync());

            StudyListFxControllerTest.publishNewerCatalog(admin);
            StudyService studies = admin.bean(StudyService.class);
            // Because version 2 exists when the copy is made, the copy takes version 2 both as its
            // catalog version and as its minimal catalog version.
            Study copy = studies.copyStudy(reload(admin, study).getId());
            assertEquals(2, reload(admin, copy).getStudyType().getCatalogVersion().getVersion());
            assertEquals(2, reload(admin, copy).getMinimalCatalogVersion());

            StudyTypeFx newest = admin.bean(StudyTypeService.class).getStudyTypeByIdAndVersion("Diagnostic360", 2);
            // Migrating a study that is already on the server marks it MODIFIED_IN_LOCAL.
            studies.updateStudyType(studyFx(admin, study), newest);
            assertEquals(StudySyncStatus.MODIFIED_IN_LOCAL, reload(admin, study).getSync());
            assertEquals(2, reload(admin, study).getStudyType().getCatalogVersion().getVersion());

            // Deletion keeps the study in the database with status DELETED, so it can still be
            // found by uuid.
            studies.deleteLocalStudy(reload(admin, study).getId());
            assertEquals(StudyStatus.DELETED, admin.bean(StudyDao.class).findStudyByUuid(study.getUuid()).getStatus());
        } finally {
            admin.close();
            // no newer catalog left on the stand-in for the tests that follow
            ClientTestSupport.restartServer();
        }
    }

    @Test
    void anotherAuthorsStudyCanBeNeitherMigratedNorDeleted() throws Exception {
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
        ClientTestSupport user = ClientTestSupport.login(ClientTestSupport.USER, ClientTestSupport.USER_PASSWORD);
        Study study;
        try {
            user.sync();
            study = newStudy(user);
            // With the same two syncs, the user's study reaches the server before the user's
            // client is closed.
            user.sync();
        } finally {
            user.close();
        }

        // the admin manages the user, so the user's study comes down with the admin's sync
        ClientTestSupport admin = ClientTestSupport.login(ClientTestSupport.ADMIN, ClientTestSupport.ADMIN_PASSWORD);
        try {
            admin.sync();
            Study managed = reload(admin, study);
            // The StudyFx gets the user as author and the admin as current login, and it comes out
            // as not editable.
            StudyFx managedFx = studyFx(admin, managed);
            assertFalse(managedFx.getEditable().getValue());

            StudyService studies = admin.bean(StudyService.class);
            StudyTypeFx sameType = new StudyTypeFx(managed.getStudyType());
            // Even a migration to the study's own type throws, and so does deletion; the study
            // stays PENDING.
            assertThrows(InvalidStatusException.class, () -> studies.updateStudyType(managedFx, sameType));
            assertThrows(InvalidStatusException.class, () -> studies.deleteLocalStudy(managed.getId()));
            assertEquals(StudyStatus.PENDING, reload(admin, study).getStatus());
        } finally {
            admin.close();
        }
    }

    @Test
    void logsMayBeSentWithInternetAloneButSyncNeedsTheServer() {
        // A new state starts with both sync and logs disabled.
        ApplicationStateImpl state = new ApplicationStateImpl();
        assertTrue(state.getSyncDisabled().get());
        assertTrue(state.getLogsDisabled().get());

        // Here the first argument is false and the second true: logs become enabled while sync
        // stays disabled; the next call shows that sync needs the first argument to be true.
        state.updateInternetConnectionInfo(false, true);
        assertTrue(state.getSyncDisabled().get());
        assertFalse(state.getLogsDisabled().get());

        state.updateInternetConnectionInfo(true, true);
        assertFalse(state.getSyncDisabled().get());

        state.updateInternetConnectionInfo(false, false);
        assertTrue(state.getSyncDisabled().get());
        assertTrue(state.getLogsDisabled().get());
    }

    private static Study newStudy(ClientTestSupport client) {
        // Uses the "Diagnostic360" type of the published catalog and the first active farm.
        StudyType studyType = client.bean(StudyTypeService.class).getStudyTypesForPublishedCatalog().get("Diagnostic360");
        return client.bean(StudyService.class).createStudy(studyType, client.bean(FarmService.class).getActiveFarms().iterator().next());
    }

    private static Study reload(ClientTestSupport client, Study study) {
        return client.bean(StudyDao.class).loadStudy(study.getUuid());
    }

    private static StudyFx studyFx(ClientTestSupport client, Study study) {
        Study loaded = reload(client, study);
        // The author's user is looked up by login, and the client's current login is passed
        // alongside it.
        return new StudyFx(loaded, client.bean(UserService.class).getUser(loaded.getAuthor().getLogin()),
                client.bean(ApplicationState.class).getCurrentUser().getLogin());
    }

}
