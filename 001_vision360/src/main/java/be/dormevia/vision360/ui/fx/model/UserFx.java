/*
 * Holds a user for the UI as read-only JavaFX properties. It is built either from a user DTO
 * through map or directly through the nested builder. The builder collects plain values and
 * manager references. Then build wraps each value in a property, computes the display name once
 * and copies the managers into an observable list. The fields are exposed only through read-only
 * types, and nothing in the class writes them after build.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.dto.UserRefDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;

public class UserFx extends RootFx {

    private ReadOnlyStringProperty login;
    private ReadOnlyStringProperty email;
    private ReadOnlyStringProperty firstname;
    private ReadOnlyStringProperty lastname;
    private ReadOnlyStringProperty displayName;
    private ReadOnlyListProperty<UserRefFx> managerRefs;
    private ReadOnlyBooleanProperty admin;
    private ReadOnlyBooleanProperty active;

    /**
     * Private, so instances come only from the builder, which sets the property fields directly
     * after construction.
     */
    private UserFx(long id, String uuid) {
        super(id, uuid);
    }

    /**
     * Copies the uuid, login, email, names, flags and managers. No id is set, so the builder's id
     * keeps its default of 0. The DTO's manager collection must be non-null, because addManagers
     * iterates over it.
     */
    public static UserFx map(UserDto dto) {
        return UserFxBuilder.instance()
                .uuid(dto.getUuid())
                .login(dto.getLogin())
                .email(dto.getEmail())
                .firstname(dto.getFirstname())
                .lastname(dto.getLastname())
                .admin(dto.isAdmin())
                .active(dto.isActive())
                .addManagers(dto.getManagers())
                .build();
    }

    public String getLogin() {
        return login.get();
    }

    public ReadOnlyProperty<String> loginProperty() {
        return login;
    }

    public String getEmail() {
        return email.get();
    }

    public ReadOnlyProperty<String> emailProperty() {
        return email;
    }

    public String getFirstname() {
        return firstname.get();
    }

    public ReadOnlyProperty<String> firstnameProperty() {
        return firstname;
    }

    public String getLastname() {
        return lastname.get();
    }

    public ReadOnlyProperty<String> lastnameProperty() {
        return lastname;
    }

    public boolean isAdmin() {
        return admin.get();
    }

    public ReadOnlyProperty<Boolean> adminProperty() {
        return admin;
    }

    public boolean isActive() {
        return active.get();
    }

    public ReadOnlyProperty<Boolean> activeProperty() {
        return active;
    }

    public ObservableList<UserRefFx> getManagers() {
        return managerRefs.get();
    }

    public ReadOnlyListProperty<UserRefFx> managersProperty() {
        return managerRefs;
    }

    public String getDisplayName() {
        return displayName.get();
    }

    public ReadOnlyStringProperty displayNameProperty() {
        return displayName;
    }

    /**
     * Joins the manager logins with ", " in list order, and no managers gives an empty string.
     * Example: logins a and b give "a, b".
     */
    public String getManagersAsString() {
        return managerRefs.stream().map(m -> m.getLogin()).collect(Collectors.joining(", "));
    }

    /**
     * Returns the same property as managersProperty, under a getter name.
     */
    public ReadOnlyListProperty<UserRefFx> getManagerRefs() {
        return managerRefs;
    }

    public ReadOnlyBooleanProperty getAdmin() {
        return admin;
    }

    public ReadOnlyBooleanProperty getActive() {
        return active;
    }

    /**
     * Each setter returns the builder for chaining. Values left unset stay null, false or 0, and
     * build wraps them as they are.
     */
    public static class UserFxBuilder {
        private long id;
        private String uuid;
        private String login;
        private String email;
        private String firstname;
        private String lastname;
        private boolean admin;
        private boolean active;
        /**
         * Starts empty and accumulates references across addManagers calls.
         */
        private Collection<UserRefFx> managerRefs = new ArrayList<>();

        public static UserFxBuilder instance() {
            return new UserFxBuilder();
        }

        public UserFxBuilder id(long id) {
            this.id = id;
            return this;
        }

        public UserFxBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public UserFxBuilder login(String login) {
            this.login = login;
            return this;
        }

        public UserFxBuilder email(String email) {
            this.email = email;
            return this;
        }

        public UserFxBuilder firstname(String firstname) {
            this.firstname = firstname;
            return this;
        }

        public UserFxBuilder lastname(String lastname) {
            this.lastname = lastname;
            return this;
        }

        public UserFxBuilder admin(boolean admin) {
            this.admin = admin;
            return this;
        }

        public UserFxBuilder active(boolean active) {
            this.active = active;
            return this;
        }

        public UserFxBuilder addManagers(Collection<UserRefDto> managers) {
            // Each DTO reference becomes a UserRefFx with its uuid, login and display name.
            // Calling this twice appends to the collection rather than replacing it.
            managers.forEach(m -> this.managerRefs.add(new UserRefFx(m.getUuid(), m.getLogin(), m.getDisplayName())));
            return this;
        }

        public UserFx build() {
            var userFx = new UserFx(this.id, this.uuid);
            userFx.login = new ReadOnlyStringWrapper(this.login);
            userFx.email = new ReadOnlyStringWrapper(this.email);
            userFx.firstname = new ReadOnlyStringWrapper(this.firstname);
            userFx.lastname = new ReadOnlyStringWrapper(this.lastname);
            userFx.admin = new ReadOnlyBooleanWrapper(this.admin);
            userFx.active = new ReadOnlyBooleanWrapper(this.active);
            // Calls the builder's own getDisplayName, not the UserFx getter, so the name comes
            // from the values collected here.
            userFx.displayName = new ReadOnlyStringWrapper(getDisplayName());
            // Copies the collected references into a new observable list, so later changes to the
            // builder do not reach the built user.
            userFx.managerRefs = new ReadOnlyListWrapper<>(FXCollections.observableArrayList(this.managerRefs));
            return userFx;
        }

        /**
         * Prefers first name plus last name, then whichever of the two is not blank, then the
         * login. Example: first name "A" with a blank last name builds "A ", which is trimmed to
         * "A". If both names are blank, the login is returned, and it may itself be null.
         */
        private String getDisplayName() {
            StringBuilder result = new StringBuilder();
            if (StringUtils.isNotBlank(this.firstname)) {
                result.append(this.firstname).append(" ");
            }
            if (StringUtils.isNotBlank(this.lastname)) {
                result.append(this.lastname);
            }
            String candidate = result.toString().trim();
            if (StringUtils.isNotBlank(candidate)) {
                return candidate;
            }
            return this.login;
        }
    }
}
