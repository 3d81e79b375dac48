/*
 * Keeps the application-wide UI state as JavaFX properties that views bind to, and updates them
 * from login, connectivity and status events. updateLoggedUser stores the user and derives the
 * initials shown in the UI. updateInternetConnectionInfo maps the two connectivity flags to a
 * colour, an icon and the sync and logs flags. updateStatusMessage sets the colour and icon from
 * the severity and prefixes the message with a timestamp. The getters return the live property
 * objects, not copies, so bindings follow later updates.
 */
package be.dormevia.vision360.ui.fx.state;

import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;
import be.dormevia.vision360.ui.fx.model.UserFx;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.paint.Paint;

import javax.print.attribute.standard.Severity;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.fontawesome5.FontAwesomeRegular;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApplicationStateImpl implements ApplicationState {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationStateImpl.class);

    private final SimpleStringProperty userTwoLetters = new SimpleStringProperty(); // initials of the current user
    /**
     * Stays null until updateLoggedUser is called, so getCurrentUser can return null before login.
     */
    private UserFx currentUser = null;

    private final SimpleObjectProperty<Paint> internetConnectionColor = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Ikon> internetConnectionIcon = new SimpleObjectProperty<>();

    /**
     * Initial status is a welcome message shown in dark green with the CHECK icon, matching the
     * REPORT severity style.
     */
    private final SimpleStringProperty lastStatusMessage = new SimpleStringProperty("Bienvenue dans Vision360 !");
    private final SimpleObjectProperty<Paint> lastStatusColor = new SimpleObjectProperty<>(Vision360FxColor.DARK_GREEN.getColor());
    private final SimpleStringProperty lastStatusIcon = new SimpleStringProperty("CHECK");


    /**
     * Sync and logs start disabled and are only enabled by updateInternetConnectionInfo.
     */
    private final SimpleBooleanProperty syncDisabled = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty logsDisabled = new SimpleBooleanProperty(true);

    @Override
    public void updateLoggedUser(UserFx user) {
        this.currentUser = user;
        // The user must be non-null, since the initials are read from its fields.
        this.userTwoLetters.setValue(getTwoLetters(user));
    }

    private String getTwoLetters(UserFx user) {
        String firstLetter = "";
        String secondLetter = "";
        if (StringUtils.isNotBlank(user.getFirstname())) firstLetter = user.getFirstname().substring(0, 1);
        if (StringUtils.isNotBlank(user.getLastname())) secondLetter = user.getLastname().substring(0, 1);
        // Uses the first letter of each non-blank name. For example, first name "anne" with a
        // blank last name gives "A", and both names present gives two letters.
        String result = (firstLetter + secondLetter).trim();
        // With both names blank, it falls back to the first two characters of the login: "abc"
        // becomes "AB" after upper-casing.
        if (StringUtils.isBlank(result)) result = user.getLogin().substring(0, 2);
        return result.toUpperCase();
    }

    @Override
    public void updateInternetConnectionInfo(boolean visionServerConnected, boolean isInternetConnected) {
        // Both connections give green, sync and logs enabled. Internet only gives orange, sync off
        // and logs on. No internet gives red and both off, even when the server flag is true.
        if (visionServerConnected && isInternetConnected) {
            internetConnectionColor.setValue(Vision360FxColor.LIGHT_GREEN.getColor());
            internetConnectionIcon.setValue(FontAwesomeRegular.CHECK_CIRCLE);
            syncDisabled.setValue(false);
            logsDisabled.setValue(false);

        } else if (isInternetConnected) {
            internetConnectionColor.setValue(Vision360FxColor.ORANGE.getColor());
            internetConnectionIcon.setValue(AntDesignIconsOutlined.WIFI);
            syncDisabled.setValue(true);
            logsDisabled.setValue(false);

        } else {
            internetConnectionColor.setValue(Vision360FxColor.RED.getColor());
            internetConnectionIcon.setValue(AntDesignIconsOutlined.WARNING);
            syncDisabled.setValue(true);
            logsDisabled.setValue(true);
        }
    }

    @Override
    public void updateStatusMessage(String message, Severity severity) {

        // Severities are compared by their int value: REPORT shows green with CHECK, WARNING shows
        // orange, and anything else, such as ERROR, shows red with the WARNING icon.
        if (severity.getValue() == Severity.REPORT.getValue()) {
            lastStatusColor.setValue(Vision360FxColor.DARK_GREEN.getColor());
            lastStatusIcon.setValue("CHECK");
        } else if (severity.getValue() == Severity.WARNING.getValue()) {
            lastStatusColor.setValue(Vision360FxColor.ORANGE.getColor());
            lastStatusIcon.setValue("WARNING");
        } else {
            lastStatusColor.setValue(Vision360FxColor.RED.getColor());
            lastStatusIcon.setValue("WARNING");
        }

        // The message is prefixed with the current local time in the form day/month/year -
        // hours:minutes:seconds, followed by " : ".
        this.lastStatusMessage.setValue(DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm:ss").format(LocalDateTime.now()) + " : " + message);
    }

    @Override
    public boolean isUserAdmin() {
        // Returns false, not an error, when no user is logged in.
        return currentUser != null && currentUser.isAdmin();
    }

    @Override
    public SimpleStringProperty getUserTwoLetters() {
        return userTwoLetters;
    }

    @Override
    public UserFx getCurrentUser() {
        return currentUser;
    }

    @Override
    public SimpleObjectProperty<Paint> getInternetConnectionColor() {
        return internetConnectionColor;
    }

    @Override
    public SimpleObjectProperty<Ikon> getInternetConnectionIcon() {
        return internetConnectionIcon;
    }

    @Override
    public SimpleStringProperty getLastStatusMessage() {
        return lastStatusMessage;
    }

    @Override
    public SimpleObjectProperty<Paint> getLastStatusColor() {
        return lastStatusColor;
    }

    @Override
    public SimpleStringProperty getLastStatusIcon() {
        return lastStatusIcon;
    }

    @Override
    public SimpleBooleanProperty getSyncDisabled() {
        return syncDisabled;
    }

    @Override
    public SimpleBooleanProperty getLogsDisabled() {
        return logsDisabled;
    }

}
