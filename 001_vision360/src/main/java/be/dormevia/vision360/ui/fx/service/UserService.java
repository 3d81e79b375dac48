/*
 * Handles users: local reads and saves through UserDao, manager and user-list calls to the central
 * server through the authenticated executor, and the admin checkbox icon for tables. Only getUser
 * is marked transactional.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.entity.User;
import be.dormevia.vision360.commons.mapper.UserMapper;
import be.dormevia.vision360.ui.fx.dao.UserDao;
import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.executor.AuthenticatedHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.model.UserFx;

import com.google.common.annotations.VisibleForTesting;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    private final AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor;
    private final UserDao userDao;

    public UserService(AuthenticatedHttpTaskExecutor authenticatedHttpTaskExecutor, UserDao userDao) {
        this.authenticatedHttpTaskExecutor = authenticatedHttpTaskExecutor;
        this.userDao = userDao;
    }

    /**
     * Saves the given user directly, with no checks.
     */
    @VisibleForTesting
    public User create(User user) {
        return userDao.save(user);
    }

    /**
     * Loads the user by login, maps the entity to a DTO, then to the FX model.
     */
    @Transactional
    public UserFx getUser(String login) {
        return UserFx.map(new UserMapper().toDto(userDao.findUserByLogin(login)));
    }

    /**
     * Fetches the detailed user list from the central server as an array.
     */
    public HttpTaskExecutionResult<UserDto[]> getAllUsers() {
        return authenticatedHttpTaskExecutor.get("/users/details/", UserDto[].class);
    }

    /**
     * Sends a PUT that links the manager to the user on the central server; both uuids are added
     * to the path as given.
     */
    public HttpTaskExecutionResult<UserDto> addManager(String userUuid, String managerUuid) {
        return authenticatedHttpTaskExecutor.put("/users/" + userUuid + "/manager/" + managerUuid + "/", UserDto.class);
    }

    /**
     * The same path as addManager with DELETE removes the link; the server returns the updated
     * user.
     */
    public HttpTaskExecutionResult<UserDto> deleteManager(String userUuid, String managerUuid) {
        return authenticatedHttpTaskExecutor.delete("/users/" + userUuid + "/manager/" + managerUuid + "/", UserDto.class);
    }

    /**
     * Admins get a green checked box with a tooltip. Everyone else gets a grey empty box with no
     * tooltip. Both use size 22 and vertical padding 5.
     */
    public Label getAdminIcon(boolean isAdmin) {
        Label result = new Label();
        FontIcon resultIcon = new FontIcon();

        if (isAdmin) {
            resultIcon.setIconLiteral("far-check-square");
            resultIcon.setIconColor(Vision360FxColor.DARK_GREEN.getColor());
            result.setTooltip(new Tooltip("Administrateur du système"));
        } else {
            resultIcon.setIconLiteral("far-square");
            resultIcon.setIconColor(Vision360FxColor.LIGHT_GREY.getColor());
        }

        resultIcon.setIconSize(22);
        result.setGraphic(resultIcon);
        result.setPadding(new Insets(5, 0, 5, 0));
        return result;
    }
}
