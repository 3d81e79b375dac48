/*
 * Study type content rows, keyed by study type uuid plus question name, with lookups, an
 * implicit-selection flag update and bulk deletion.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.StudyTypeContent;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StudyTypeContentDao extends JpaRepository<StudyTypeContent, Long> {

    /**
     * Returns an empty Optional when no row matches; more than one match raises an exception.
     */
    Optional<StudyTypeContent> findStudyTypeContentByStudyType_UuidAndQuestionName(String studyTypeUuid, String questionName);

    Iterable<StudyTypeContent> findAllByStudyType_Uuid(String studyTypeUuid);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.StudyTypeContent o set o.immplicitSelection = :value WHERE o.id = :id")
    void updateImplicitSelection(@Param("id") Long id, @Param("value") boolean value);

    /**
     * Derived delete over the listed question names for one study type; the rows are loaded and
     * then removed one by one.
     */
    @Modifying
    void deleteStudyTypeContentsByStudyType_UuidAndQuestionNameIn(String studyTypeUuid, Collection<String> questionNames);
}
