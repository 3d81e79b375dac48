/*
 * Mirrors the server's user list into the local user store. Pushing is not supported and always
 * throws. syncPull deactivates every local user, fetches all users, and passes each one to
 * updateUser, which either updates the user found by login or creates a new one with the server's
 * uuid and copies the profile, active and admin flags.
 */
package be.dormevia.vision360.ui.fx.service.sync;

import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.entity.User;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SyncUserService extends SyncServiceTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncUserService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final UserDao userDao;

    /**
     * Only syncPush writes this field. syncPull declares a local variable with the same name
     * instead.
     */
    private String errorMessage = "";

    public SyncUserService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor, UserDao userDao) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.userDao = userDao;
    }

    @Override
    public void syncPush() {
        // Users are never pushed: always throws an exception
        errorMessage = "Sync push not implemented for users";
        LOGGER.error(errorMessage);
        throw new NotImplementedException(errorMessage);
    }

    @Override
    @Transactional
    public void syncPull() {

        // Deactivate all users and start again
        userDao.deactivateAllUsers();

        // Because every user was deactivated first, a local user missing from this answer stays
        // inactive. Users in the answer take the active flag the server sends.
        HttpTaskExecutionResult<UserRefDto[]> result = authenticatedHttpTaskExecutor.get("/users/", UserRefDto[].class);

        // A null result, an error or a missing body all end in the exception below. When no code
        // is available, the message ends with "no error code".
        if (result != null && !result.isError() && result.getResponseData().isPresent()) {
            for (UserRefDto userRef : result.getResponseData().get()) {
                LOGGER.info("User {} just arrived", userRef.getLogin());
                updateUser(userRef);
            }

        } else {
            String errorMessage = "HttpTaskExecution finished with an error "
                    + ((result != null && result.getErrorCode().isPresent()) ? result.getErrorCode().get() : "no error code");
            LOGGER.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }

    }

    /**
     * Matches on login rather than uuid: an existing local user keeps its local uuid, and only new
     * users take the server uuid. Returns the entity as saved by the DAO.
     */
    @Transactional
    public User updateUser(UserRefDto userRef) {
        User user = userDao.findUserByLogin(userRef.getLogin());
        if (user == null) user = new User(userRef.getUuid());
        user.setLogin(userRef.getLogin());
        user.setEmail(userRef.getEmail());
        user.setFirstname(userRef.getFirstname());
        user.setLastname(userRef.getLastname());
        user.setActive(userRef.isActive());
        user.setAdmin(userRef.isAdmin());
        return userDao.save(user);
    }


}
