package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.User;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Data Access Object (DAO) pour la gestion des utilisateurs.
 * <p>
 * Cette interface repose sur Spring Data CrudRepository
 * et inclut également des méthodes spécifiques pour
 * les besoins métiers (par exemple, recherche via email).
 * </p>
 */
@Repository
public interface UserDao extends CrudRepository<User, Long> {

    /**
     * Returns null when no user has this email.
     */
    User findUserByEmail(String email);

    User findUserByLogin(String login);

    /**
     * No WHERE clause: every user is set inactive in one bulk update that bypasses loaded User
     * entities.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.User u set u.active = false")
    void deactivateAllUsers();
}
