/*
 * Study type repository with lookups by uuid, by identifier, or by identifier plus catalog version
 * number, along with an identifier update and an eager load.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.StudyType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StudyTypeDao extends JpaRepository<StudyType, Long> {

    StudyType findByUuid(String uuid);

    /**
     * Matches the version property of the linked catalog version and returns an empty Optional
     * when that pair is absent.
     */
    Optional<StudyType> findByIdentifierAndCatalogVersionVersion(String identifier, long version);

    Iterable<StudyType> findStudyTypeByIdentifier(String identifier);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.StudyType o set o.identifier = :value WHERE o.id = :id")
    void updateIdentifier(@Param("id") Long id, @Param("value") String identifier);

    /**
     * Fetch join loads each type's catalog version in the same select.
     */
    @Query("select st from be.dormevia.vision360.commons.entity.StudyType st join fetch st.catalogVersion")
    List<StudyType> loadAllStudyTypesWithCatalog();
}
