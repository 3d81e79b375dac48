/*
 * CRUD repository for farms with a SIREN lookup, an active filter, the latest sync time and bulk
 * deactivation.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.Farm;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.lang.NonNull;

public interface FarmDao extends CrudRepository<Farm, Long> {

    @NonNull
    Optional<Farm> getFarmBySiren(String siren);

    Iterable<Farm> getFarmsByActiveTrue();

    /**
     * Null when there are no farms or no farm has a sync timestamp.
     */
    @Query("select max(f.syncTimestamp) from be.dormevia.vision360.commons.entity.Farm f")
    LocalDateTime getMostRecentSyncTimestamp();

    /**
     * Sets active to false on every row in one statement.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Farm f set f.active = false")
    void deactivateAllFarms();
}
