/*
 * Runs the client from login to the main window, and again without a server, checking what the
 * local databases hold. Each test starts with a new user.home and a server back on its seed data,
 * so the counts match the seed. Both logins in the first test share one home, so the offline login
 * can only succeed because the online one stored the password hash.
 */
package be.dormevia.vision360;

import static be.dormevia.vision360.ClientTestSupport.ADMIN;
import static be.dormevia.vision360.ClientTestSupport.ADMIN_PASSWORD;
import static be.dormevia.vision360.ClientTestSupport.OTHER_USER;
import static be.dormevia.vision360.ClientTestSupport.OTHER_USER_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.ui.fx.dao.CatalogVersionDao;
import be.dormevia.vision360.ui.fx.dao.FarmDao;
import be.dormevia.vision360.ui.fx.dao.ReportingTemplateDao;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.service.CatalogService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.security.UnknownLocalUserException;
import be.dormevia.vision360.ui.security.WrongPasswordException;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The start of the program: online login, the start-up sync of the main window
 * and the offline login, against the central server's stand-in.
 */
class StartupTest {

    @BeforeEach
    void newClientAndServer() {
        // A new home means new, empty local databases; otherwise an earlier test's data would
        // remain.
        ClientTestSupport.newHome();
        ClientTestSupport.restartServer();
    }

    @AfterEach
    void serverBackForOtherTests() {
        // A test may stop the server; this starts it again and clears the offline flag, so later
        // logins elsewhere go online.
        ClientTestSupport.server();
    }

    @Test
    void onlineLoginAndStartUpSyncThenOfflineLogin() throws Exception {
        ClientTestSupport client = ClientTestSupport.login(ADMIN, ADMIN_PASSWORD);
        ApplicationState state = client.bean(ApplicationState.class);
        assertTrue(state.isUserAdmin());
        // The stored hash is what the offline login below checks the password against.
        assertNotNull(client.bean(UserDao.class).findUserByLogin(ADMIN).getPasswordHash());

        client.showMainApplication();
        // The start-up sync runs in the background; the tab pane appears only once it has ended.
        ClientTestSupport.waitFor("the workspace after the start-up sync", () -> client.mainStage().getScene().lookup(".tab-pane") != null);
        assertTrue(state.getLastStatusMessage().get().endsWith("Synchronisation avec le serveur central terminée avec succès"));
        assertEquals(3, client.bean(FarmDao.class).count());
        // Four users: admin, conseiller, technicien and the inactive ancien.
        assertEquals(4, client.bean(UserDao.class).count());
        assertEquals(1, client.bean(CatalogVersionDao.class).findLatestCatalogVersion().getVersion());
        List<StudyType> studyTypes = client.bean(StudyTypeDao.class).findAll();
        assertFalse(studyTypes.isEmpty());
        for (StudyType studyType : studyTypes) {
            assertNotNull(client.bean(ReportingTemplateDao.class).findReportingTemplateByHash(studyType.getReportHash()));
        }
        client.close();

        // The home is kept, so the offline login finds the data stored above.
        ClientTestSupport.stopServer();
        ClientTestSupport offline = ClientTestSupport.login(ADMIN, ADMIN_PASSWORD);
        assertEquals(ADMIN, offline.bean(ApplicationState.class).getCurrentUser().getLogin());
        assertTrue(offline.bean(ApplicationState.class).getSyncDisabled().get());
        offline.bean(CatalogService.class).precompileLatestCatalog();
        offline.close();
        // The server is still stopped, so the local hash also refuses a wrong password.
        assertThrows(WrongPasswordException.class, () -> ClientTestSupport.login(ADMIN, "not-" + ADMIN_PASSWORD));
    }

    @Test
    void refusedLogins() {
        assertThrows(WrongPasswordException.class, () -> ClientTestSupport.login(ADMIN, "not-" + ADMIN_PASSWORD));
        // The seed's inactive user is refused like a wrong password.
        assertThrows(WrongPasswordException.class, () -> ClientTestSupport.login("ancien", "ancien360"));

        ClientTestSupport.stopServer();
        // No login has succeeded in this new home, so no local user exists to check offline.
        assertThrows(UnknownLocalUserException.class, () -> ClientTestSupport.login(OTHER_USER, OTHER_USER_PASSWORD));
    }
}
