/*
 * Edits themes field by field through bulk updates keyed by id, and finds themes by study type.
 * Bulk updates leave loaded entities stale and need a caller's transaction.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.Theme;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ThemeDao extends JpaRepository<Theme, Long> {

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Theme o set o.displayName = :value WHERE o.id = :id")
    void updateDisplayName(@Param("id") Long id, @Param("value") String value);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Theme o set o.name = :value WHERE o.id = :id")
    void updateName(@Param("id") Long id, @Param("value") String value);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Theme o set o.position = :value WHERE o.id = :id")
    void updatePosition(@Param("id") Long id, @Param("value") Number value);

    /**
     * Walks from theme to catalog version to its study types, returning the themes of the catalog
     * that owns the given study type, with the catalog version and study types fetched.
     */
    @Query("select theme from be.dormevia.vision360.commons.entity.Theme theme " +
            "join fetch theme.catalogVersion as cv " +
            "join fetch cv.studyTypes as st " +
            "where st.uuid = :studyTypeUuid")
    List<Theme> findStudyThemeByStudyTypeUuid(@Param("studyTypeUuid") String studyTypeUuid);

    /**
     * Native SQL on the theme table's question_group_id column, tied to physical table and column
     * names.
     */
    @Modifying
    @Query(nativeQuery = true, value = "update theme set question_group_id = :groupId where id = :id")
    void updateQuestionGroup(@Param("id") Long id, @Param("groupId") Long groupId);
}
