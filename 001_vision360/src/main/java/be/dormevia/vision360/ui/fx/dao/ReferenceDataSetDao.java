/*
 * Reference data set repository with a combined rename, a lookup by catalog version id and a
 * lookup by uuid.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.ReferenceDataSet;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReferenceDataSetDao extends JpaRepository<ReferenceDataSet, Long> {

    /**
     * The single value is written to both displayName and name, so the two fields match after this
     * call.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.ReferenceDataSet o set o.displayName = :value, o.name = :value WHERE o.id = :id")
    void updateNameAndDisplayName(@Param("id") Long id, @Param("value") String value);

    Collection<ReferenceDataSet> findReferenceDataSetByCatalogVersion_Id(long catalogVersionId);

    /**
     * Returns null when no set has that uuid.
     */
    ReferenceDataSet findReferenceDataSetByUuid(String uuid);
}
