/*
 * Reads and deletes studies. The load queries use join fetch so that author, farm, study type and,
 * except in loadAdminStudy, catalog version arrive in the same select and stay usable after the
 * session closes without lazy-loading errors.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.Study;
import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StudyDao extends JpaRepository<Study, Long> {

    /**
     * Derived query that requires the author login to equal the given value, scope to equal the
     * given scope, sync to be among the given statuses, and status to differ from the one passed.
     */
    Iterable<Study> findStudiesByAuthorLoginAndScopeAndSyncInAndStatusIsNot(
            String login,
            StudyScope scope,
            Collection<StudySyncStatus> syncStatuses,
            StudyStatus status
    );

    /**
     * Derived delete in which Spring Data loads the matching studies and removes each one, so
     * entity cascades apply; it needs a transaction.
     */
    void deleteStudiesByStatus(StudyStatus status);

    void deleteStudiesBySync(StudySyncStatus sync);

    Study findStudyByUuid(String uuid);

    @Query("select s from be.dormevia.vision360.commons.entity.Study s " +
            "join fetch s.author " +
            "join fetch s.farm " +
            "join fetch s.studyType as st " +
            "join fetch st.catalogVersion " +
            "where s.uuid = :studyUuid ")
    Study loadStudy(@Param("studyUuid") String studyUuid);

    @Query("select s from be.dormevia.vision360.commons.entity.Study s " +
            "join fetch s.author " +
            "join fetch s.farm " +
            "join fetch s.studyType as st " +
            "join fetch st.catalogVersion " +
            "where s.status <> 'DELETED' " +
            "and s.scope = 'AUDIT'")
    List<Study> loadAllAuditorStudies();

    /**
     * Single-result query that returns null when no admin test study exists for the type and
     * throws an exception when several do.
     */
    @Query("select s from Study s " +
            "join fetch s.author " +
            "join fetch s.farm " +
            "join fetch s.studyType as st " +
            "where s.status <> 'DELETED' " +
            "and s.scope = 'ADMIN_TEST' " +
            "and st = :studyType")
    Study loadAdminStudy(@Param("studyType") StudyType studyType);
}
