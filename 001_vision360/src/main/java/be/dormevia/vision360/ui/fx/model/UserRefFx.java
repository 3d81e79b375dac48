/*
 * Holds a lightweight reference to a user, such as a manager, as a UUID plus read-only login and
 * display name properties fixed at construction. Nothing in the class changes these values
 * afterwards.
 */
package be.dormevia.vision360.ui.fx.model;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public class UserRefFx {
    private final String uuid;
    private final ReadOnlyStringProperty login;
    private final ReadOnlyStringProperty displayName;

    /**
     * The values are stored as given, including null.
     */
    public UserRefFx(String uuid, String login, String displayName) {
        this.login = new ReadOnlyStringWrapper(login);
        this.displayName = new ReadOnlyStringWrapper(displayName);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLogin() {
        return login.get();
    }

    public ReadOnlyStringProperty loginProperty() {
        return login;
    }

    public String getDisplayName() {
        return displayName.get();
    }

    public ReadOnlyStringProperty displayNameProperty() {
        return displayName;
    }
}
