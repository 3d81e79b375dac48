/*
 * Edits questions one column at a time through bulk updates keyed by id, and reads questions by
 * theme or by name and catalog. These updates bypass the persistence context, so an already loaded
 * Question keeps stale values, and they need a caller's transaction.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.Question;
import be.dormevia.vision360.commons.enumeration.QuestionType;
import be.dormevia.vision360.ui.fx.model.utils.ClassNodeConverter;

import java.util.Collection;
import java.util.List;

import org.codehaus.groovy.ast.ClassNode;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface QuestionDao extends JpaRepository<Question, Long> {

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.name = :value WHERE o.id = :id")
    void updateName(@Param("id") Long id, @Param("value") String name);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.displayName = :value WHERE o.id = :id")
    void updateDisplayName(@Param("id") Long id, @Param("value") String displayName);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.questionType = :value WHERE o.id = :id")
    void updateQuestionType(@Param("id") Long id, @Param("value") QuestionType questionType);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.groovyType = :value WHERE o.id = :id")
    void updateGroovyType(@Param("id") Long id, @Param("value") String groovyType);

    /**
     * Overload for Groovy AST types: ClassNodeConverter.asGenericGroovyTypeString turns the
     * ClassNode into its string form, then the String overload writes it, so both paths store the
     * same representation.
     */
    default void updateGroovyType(Long id, ClassNode type) {
        this.updateGroovyType(id, ClassNodeConverter.asGenericGroovyTypeString(type));
    }

    /**
     * Native SQL on the question table's question_group_id column, so it moves a question to
     * another group by raw foreign key and depends on physical table and column names rather than
     * on the entity mapping.
     */
    @Modifying
    @Query(nativeQuery = true, value="update question set question_group_id = :groupId where id = :id")
    void updateQuestionGroup(@Param("id") Long id, @Param("groupId") Long groupId);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.validationRules = :value WHERE o.id = :id")
    void updateValidationRule(@Param("id") Long id, @Param("value") String value);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.formula = :value WHERE o.id = :id")
    void updateFormula(@Param("id") Long id, @Param("value") String formula);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.applyStyleOnFormulaResult = :value WHERE o.id = :id")
    void updateStyleOnFormulaResult(@Param("id") Long id, @Param("value") String value);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.mandatory = :value WHERE o.id = :id")
    void updateMandatory(@Param("id") Long id, @Param("value") Boolean value);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.referenceDataSetUuid = :value WHERE o.id = :id")
    void updateReferenceDataSet(@Param("id") Long id, @Param("value") String referenceDataSetUuid);

    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.Question o set o.position = :value WHERE o.id = :id")
    void updatePosition(@Param("id") Long id, @Param("value") Number value);

    /**
     * Returns only questions whose group belongs to the theme with the given uuid and whose name
     * is listed, sorted by group position and then by question position, so a question at position
     * 1 in group 2 follows every question of group 1.
     */
    @Query("select q from be.dormevia.vision360.commons.entity.Question q " +
            "where " +
            "q.questionGroup.theme.uuid = :uuid " +
            "and q.name in :questionNames " +
            "order by q.questionGroup.position, q.position")
    List<Question> findQuestionsOfTheme(@Param("uuid") String themeUuid,
                                        @Param("questionNames") Collection<String> questionNames);

    /**
     * Derived query on name and catalogUuid; it returns null when nothing matches and fails when
     * more than one question matches.
     */
    Question findQuestionByNameAndCatalogUuid(String name, String catalogUuid);
}
