package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import be.dormevia.vision360.commons.enumeration.QuestionType;

import java.util.Comparator;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a question of a question group. The reference data set is linked by its
 * uuid only, and the question keeps the uuid of its catalog version.
 */
@Entity(name = "question")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class Question extends Vision360Entity implements Positioned {

    /**
     * Questions in ascending position; a null position counts as 0.
     */
    public static final Comparator<Question> QUESTION_POSITION_COMPARATOR =
            Comparator.comparingInt(q -> q.getPosition() == null ? 0 : q.getPosition());

    private static final String DB_SEQUENCE_NAME = "question_id_seq";

    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @ToString.Include
    private String name;

    @Basic
    @Column(name = "display_name")
    private String displayName;

    @Basic
    @ToString.Include
    private Integer position;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "question_type")
    @ToString.Include
    private QuestionType questionType;

    @Basic
    @Column(name = "validation_rules")
    private String validationRules;

    @Basic
    private String formula;

    @Basic
    @Column(name = "apply_style_on_formula_result")
    private String applyStyleOnFormulaResult;

    @Basic
    @Column(name = "groovy_type")
    private String groovyType;

    @Basic
    private Boolean mandatory = Boolean.FALSE;

    @Basic
    @Column(name = "reference_data_set_uuid")
    private String referenceDataSetUuid;

    @Basic
    @Column(name = "catalog_uuid")
    private String catalogUuid;

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "question_group_id")
    private QuestionGroup questionGroup;

    protected Question() {
        super();
    }

    /**
     * Takes the uuid of the catalog version the question belongs to; the question's own uuid is
     * generated.
     */
    public Question(String catalogUuid) {
        super();
        this.catalogUuid = catalogUuid;
    }

    public Question(String uuid, String catalogUuid) {
        super(uuid);
        this.catalogUuid = catalogUuid;
    }
}
