/*
 * Maps an account to the users table, with a unique login, contact names, active and admin flags,
 * and a password kept as salt plus hash. Users link to other users as managers through the
 * user_manager join table, where user_id is the managed user and manager_id the manager.
 * getDisplayName derives the name shown from the trimmed first and last names and falls back to
 * the login.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;

import org.apache.commons.lang3.StringUtils;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a user. The table is named users because user is reserved in H2. The login
 * is unique: studies refer to their author by login.
 */
@Entity(name = "users")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class User extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "users_id_seq";

    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @Column(unique = true)
    @ToString.Include
    private String login;

    @Basic
    private String email;

    @Basic
    private String firstname;

    @Basic
    private String lastname;

    /**
     * Primitive flags, so both are false on a new User until set.
     */
    @Basic
    private boolean active;

    @Basic
    private boolean admin;

    @Basic
    @Column(name = "password_salt")
    private String passwordSalt;

    @Basic
    @Column(name = "password_hash")
    private String passwordHash;

    /**
     * This side owns user_manager, so adding to this list is what writes join rows. There is no
     * setter, so the initial list instance is kept.
     */
    @ManyToMany(fetch = LAZY)
    @JoinTable(name = "user_manager", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "manager_id"))
    @Setter(AccessLevel.NONE)
    private Collection<User> managers = new ArrayList<>();

    public User() {
        super();
    }

    public User(String uuid) {
        super(uuid);
    }

    /**
     * "First Last" when both names are set, else the one that is set, else the login.
     */
    public String getDisplayName() {
        // For firstname " Ann " and lastname null this is "Ann" + " " + "", which trims to "Ann".
        // With both blank it gives " ", which trims to "".
        String fullName = (StringUtils.trimToEmpty(firstname) + " " + StringUtils.trimToEmpty(lastname)).trim();
        // An empty full name falls back to login, which is null if login was never set.
        return fullName.isEmpty() ? login : fullName;
    }
}
