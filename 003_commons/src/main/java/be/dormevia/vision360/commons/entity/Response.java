/*
 * Maps one answer row to the response table, linked lazily to its Study by study_id. toString
 * prints the question name, sequence number and value but not the study, so logging a response
 * never loads the study.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing the stored answer of a study to one question, for one row (sequence number)
 * of its group. The value is kept as text in the column response_value.
 */
@Entity(name = "response")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class Response extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "response_id_seq";

    @Id
    @GeneratedValue(strategy = SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "study_id")
    private Study study;

    @Basic
    @Column(name = "question_name")
    @ToString.Include
    private String questionName;

    /**
     * A primitive int, so it is 0 until set, and a null sequence_number column has no Java value
     * to map to.
     */
    @Basic
    @Column(name = "sequence_number")
    @ToString.Include
    private int sequenceNumber;

    @Basic
    @Column(name = "response_value")
    @ToString.Include
    private String value;

    /**
     * Protected, so code outside the package and subclasses must supply a sequence number, while
     * JPA can still instantiate rows through it.
     */
    protected Response() {
        super();
    }

    public Response(int sequenceNumber) {
        super();
        this.sequenceNumber = sequenceNumber;
    }
}
