/*
 * JPA entity for a question group inside a theme, whose questions are mapped from the
 * questionGroup field of Question. Ids come from a database sequence, groups are ordered by
 * GROUP_POSITION_COMPARATOR, and toString shows only the name and position.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import be.dormevia.vision360.commons.enumeration.QuestionGroupType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a group of questions inside a theme. Deleting a group deletes its questions.
 */
@Entity(name = "question_group")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class QuestionGroup extends Vision360Entity implements BaseTheme {

    /**
     * Groups in ascending position; a null position counts as 0.
     */
    public static final Comparator<QuestionGroup> GROUP_POSITION_COMPARATOR =
            Comparator.comparingInt(g -> g.getPosition() == null ? 0 : g.getPosition());

    /**
     * Used both as the generator name and as the database sequence name below.
     */
    private static final String DB_SEQUENCE_NAME = "question_group_id_seq";

    /**
     * Ids are drawn from question_group_id_seq, with 25 ids reserved on each call to the database.
     */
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
    @Column(name = "column_count")
    private Integer columnCount;

    /**
     * Stored by constant name, so reordering QuestionGroupType keeps existing rows readable, while
     * renaming a constant does not.
     */
    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "question_group_type")
    private QuestionGroupType questionGroupType;

    /**
     * Lazy: the theme is loaded only when it is first accessed inside an open persistence context.
     */
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "theme_id")
    private Theme theme;

    /**
     * mappedBy makes Question.questionGroup the owning side, so a question joins a group by
     * setting that field; this collection is not what writes question_group_id.
     */
    @OneToMany(mappedBy = "questionGroup", fetch = LAZY, cascade = CascadeType.REMOVE)
    @Setter(AccessLevel.NONE)
    private Collection<Question> questions = new ArrayList<>();

    public QuestionGroup() {
        super();
    }

    /**
     * Passes a uuid that is already known on to Vision360Entity.
     */
    public QuestionGroup(String uuid) {
        super(uuid);
    }
}
