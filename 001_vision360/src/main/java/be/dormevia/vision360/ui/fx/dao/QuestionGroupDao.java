/*
 * Edits question groups field by field through bulk updates keyed by id, and finds a group by
 * uuid. These updates do not refresh already loaded entities and need a caller's transaction.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.QuestionGroup;
import be.dormevia.vision360.commons.enumeration.QuestionGroupType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface QuestionGroupDao extends JpaRepository<QuestionGroup, Long> {

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.QuestionGroup o set o.displayName = :value WHERE o.id = :id")
    void updateDisplayName(@Param("id") Long id, @Param("value") String displayName);

    /**
     * Only this row's position changes; sibling groups are not renumbered.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.QuestionGroup o set o.position = :value WHERE o.id = :id")
    void updatePosition(@Param("id") Long id, @Param("value") Number position);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.QuestionGroup o set o.questionGroupType = :value WHERE o.id = :id")
    void updateQuestionGroupType(@Param("id") Long id, @Param("value") QuestionGroupType questionGroupType);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.QuestionGroup o set o.columnCount = :value WHERE o.id = :id")
    void updateQuestionGroupColumnCount(@Param("id") Long id, @Param("value") Number number);

    /**
     * Native SQL that writes theme_id directly, reassigning the group to another theme by raw
     * foreign key and tying it to physical column names.
     */
    @Modifying
    @Query(nativeQuery = true, value = "update question_group set theme_id = :themeId where id = :id")
    void updateTheme(@Param("id") Long id, @Param("themeId") Long themeId);

    /**
     * Returns null when no group has this uuid.
     */
    QuestionGroup findByUuid(String uuid);
}
