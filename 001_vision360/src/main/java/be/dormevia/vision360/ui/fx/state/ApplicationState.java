/*
 * Contract for the application-wide UI state shared across screens: the logged-in user and their
 * initials, internet and server connection indicators, the last status message with its colour and
 * icon, and flags that disable sync and logs. It is exposed as JavaFX properties that views can
 * bind to directly.
 */
package be.dormevia.vision360.ui.fx.state;

import be.dormevia.vision360.ui.fx.model.UserFx;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.paint.Paint;

import javax.print.attribute.standard.Severity;

import org.kordamp.ikonli.Ikon;

public interface ApplicationState {

    void updateLoggedUser(UserFx user);

    void updateInternetConnectionInfo(boolean visionServerConnected, boolean isInternetConnected);

    void updateStatusMessage(String message, Severity severity);

    boolean isUserAdmin();

    SimpleObjectProperty<Paint> getInternetConnectionColor();

    SimpleObjectProperty<Ikon> getInternetConnectionIcon();

    SimpleStringProperty getLastStatusMessage();

    SimpleObjectProperty<Paint> getLastStatusColor();

    SimpleStringProperty getLastStatusIcon();

    SimpleBooleanProperty getSyncDisabled();

    SimpleBooleanProperty getLogsDisabled();

    SimpleStringProperty getUserTwoLetters();
    UserFx getCurrentUser();

}
