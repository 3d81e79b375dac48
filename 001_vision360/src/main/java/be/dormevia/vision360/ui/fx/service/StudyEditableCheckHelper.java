/*
 * Decides whether the current user may edit a study. The study's author login, status and sync
 * status are compared against the logged user held in the shared application state.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;
import be.dormevia.vision360.ui.fx.model.UserFx;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StudyEditableCheckHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(StudyService.class);
    private final ApplicationState state;

    public StudyEditableCheckHelper(ApplicationState state) {
        this.state = state;
    }

    /**
     * Editing is allowed only when three things hold: the author matches the current user's login
     * ignoring case, the status is PENDING, and the sync status is anything but OUT_OF_SYNC,
     * including null. For example, a current user of "ADMIN" with author "admin" and status
     * PENDING gives true. A missing user, a null login or a null author gives false.
     */
    public boolean isEditable(String authorLogin, StudyStatus status, StudySyncStatus syncStatus) {
        boolean authorCheck = false;
        UserFx currentUser = state.getCurrentUser();
        if (currentUser != null && currentUser.getLogin() != null) {
            authorCheck = currentUser.getLogin().equalsIgnoreCase(authorLogin);
        }
        final boolean result = authorCheck && StudyStatus.PENDING.equals(status) && !StudySyncStatus.OUT_OF_SYNC.equals(syncStatus);
        LOGGER.debug("I was asked about editable ? My final answer is : " + result);
        return result;
    }

}
