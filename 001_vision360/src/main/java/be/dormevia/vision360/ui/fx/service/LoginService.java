/*
 * Authenticates a user and puts the result in the shared application state. When the central
 * server is reachable, the credentials are checked there. The server's user data is then synced
 * into the local database, and a fresh salted hash is stored there so the same password also works
 * offline. When the server is unreachable, the login and password are checked only against that
 * stored hash. Both paths run the Flyway migrations. The datasource is briefly reconfigured for
 * them: the URL is switched to allow database creation, the schema is cleared, and the schema is
 * restored afterwards.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.entity.User;
import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.commons.mapper.UserMapper;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.UserFx;
import be.dormevia.vision360.ui.fx.service.sync.SyncUserService;
import be.dormevia.vision360.ui.fx.state.ApplicationState;
import be.dormevia.vision360.ui.security.SecurePasswordStorageHelper;
import be.dormevia.vision360.ui.security.UnknownLocalUserException;
import be.dormevia.vision360.ui.security.WrongPasswordException;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manage the login
 */
@Service
@Transactional
public class LoginService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginService.class);

    /**
     * Used both as the Flyway target schema and as the schema put back on the datasource after
     * migration.
     */
    private final String DB_SCHEMA = "vision360";
    private final String API_URL = "/users/me";

    private final ApplicationState state;
    private final AuthenticatedHttpTaskExecutor httpExecutor;
    private final DataSource datasource;
    private final InternetConnectionService internetConnectionService;
    private final UserDao userDao;
    private final SyncUserService syncUserService;

    @Autowired
    public LoginService(AuthenticatedHttpTaskExecutor httpExecutor, InternetConnectionService internetConnectionService, DataSource datasource, ApplicationState state,
                        UserDao userDao, SyncUserService syncUserService) {
        this.httpExecutor = httpExecutor;
        this.internetConnectionService = internetConnectionService;
        this.datasource = datasource;
        this.state = state;
        this.userDao = userDao;
        this.syncUserService = syncUserService;
    }

    public void login(final String userLogin, final String userPassword) {
        // Credentials are set on the executor before the reachability check, so they are in place
        // on both the online and the offline path.
        httpExecutor.setCredentials(userLogin, userPassword);
        if (internetConnectionService.isVisionServerReachable()) {
            LOGGER.info("Login on central server");
            HttpTaskExecutionResult<UserDto> result = httpExecutor.get(API_URL, UserDto.class);
            // A failure is a null result, an error flag, or a success that carries no user body.
            if (result == null || result.isError() || !result.getResponseData().isPresent()) {
                LOGGER.error("An error occurred while attempting to login (error : {})",
                        result != null && result.getErrorCode().isPresent() ? result.getErrorCode().get() : "no error code");
                // Only an UNAUTHORIZED code becomes WrongPasswordException. Any other code, a
                // missing code or a null result becomes IllegalArgumentException.
                if (result != null && result.getErrorCode().isPresent() && ErrorCode.UNAUTHORIZED.equals(result.getErrorCode().get())) {
                    throw new WrongPasswordException();
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                // Migrations run before the user is synced and saved, so the local schema is
                // current when it is written.
                createAndUpdateDbIfRequired();
                User user = updatePasswordInLocalDb(result.getResponseData().get(), userPassword);
                // The stored entity is mapped to a DTO and then to the UI model, so the state
                // reflects the local record rather than the raw server response.
                state.updateLoggedUser(UserFx.map(new UserMapper().toDto(user)));
            }
        } else {
            LOGGER.info("Central server is not present. Let's login locally");
            // Offline, the lookup happens before the migrations, so a failed local login throws
            // before Flyway touches the database.
            User user = checkUserInLocalDb(userLogin, userPassword);
            createAndUpdateDbIfRequired();
            state.updateLoggedUser(UserFx.map(new UserMapper().toDto(user)));
        }
    }

    /**
     * The password is rehashed only when it does not match the stored hash. This includes a user
     * with no stored salt or hash yet. A matching password keeps the existing salt and skips the
     * save.
     */
    private User updatePasswordInLocalDb(UserDto userInfo, String userPassword) {
        User existingUser = syncUserService.updateUser(userInfo);
        if (!isPasswordCorrect(existingUser, userPassword)) {
            String userSalt = SecurePasswordStorageHelper.getNewSalt();
            existingUser.setPasswordSalt(userSalt);
            existingUser.setPasswordHash(SecurePasswordStorageHelper.getEncryptedPassword(userPassword, userSalt));
            LOGGER.info("Saving user credentials for user '{}' with salt '{}'", userInfo, userSalt);
            userDao.save(existingUser);
        }
        return existingUser;
    }

    /**
     * The two exceptions mean different things. An exception thrown by the lookup or the
     * comparison becomes UnknownLocalUserException. A lookup that returns null, or a hash that
     * differs, falls through to WrongPasswordException.
     */
    private User checkUserInLocalDb(String userLogin, String userPassword) {
        try {
            User existingUser = userDao.findUserByLogin(userLogin);
            if (isPasswordCorrect(existingUser, userPassword)) {
                LOGGER.info("Successfully local login for user '{}'", userLogin);
                return existingUser;
            }
        } catch (Throwable t) {
            LOGGER.error("Error while checking user in local db", t);
            throw new UnknownLocalUserException();
        }
        throw new WrongPasswordException();
    }

    /**
     * The password is hashed again with the stored salt and the two strings are compared. A null
     * user, or a blank salt or hash, counts as no match.
     */
    private boolean isPasswordCorrect(User dbUser, String password) {
        if (dbUser == null || StringUtils.isBlank(dbUser.getPasswordSalt()) || StringUtils.isBlank(dbUser.getPasswordHash())) {
            return false;
        } else {
            String securePassword = SecurePasswordStorageHelper.getEncryptedPassword(password, dbUser.getPasswordSalt());
            return securePassword.equals(dbUser.getPasswordHash());
        }
    }

    /**
     * The casts require the injected datasource to be a DriverManagerDataSource, otherwise a
     * ClassCastException is thrown. Only the schema is restored in the finally block. The URL
     * keeps IFEXISTS=FALSE after the first call.
     */
    private void createAndUpdateDbIfRequired() {
        // Allow the database to be created, run the migrations, then restore the schema
        updateDatasourceToAllowDBCreation((DriverManagerDataSource) datasource);
        try {
            // createSchemas creates the schema if it is missing. baselineOnMigrate lets Flyway
            // adopt an existing schema that has no history table. Scripts are taken from both the
            // common and the h2 locations.
            Flyway.configure().createSchemas(true)
                    .baselineOnMigrate(true)
                    .defaultSchema(DB_SCHEMA)
                    .schemas(DB_SCHEMA)
                    .dataSource(datasource)
                    .locations("db/migration/common",
                            "db/migration/h2")
                    .load()
                    .migrate();
        } finally {
            ((DriverManagerDataSource) datasource).setSchema(DB_SCHEMA);
        }
    }

    private void updateDatasourceToAllowDBCreation(DriverManagerDataSource driverDatasource) {
        String originalUrl = driverDatasource.getUrl();
        // The replacement is literal and case-sensitive. For example,
        // "jdbc:h2:file:./db;IFEXISTS=TRUE" becomes "jdbc:h2:file:./db;IFEXISTS=FALSE", and a URL
        // without that text is left unchanged.
        String updatedUrl = originalUrl.replace("IFEXISTS=TRUE", "IFEXISTS=FALSE");
        driverDatasource.setUrl(updatedUrl);
        // Clearing the schema lets connections open before the schema exists.
        driverDatasource.setSchema(null);
    }
}
