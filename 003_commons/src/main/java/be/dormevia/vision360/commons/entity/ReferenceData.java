/*
 * Maps one entry of a code list to the reference_data table. Each entry has a sequence-generated
 * id, a name, a display name and a position, and points lazily to its owning ReferenceDataSet
 * through reference_data_set_id. toString prints only the name, so printing an entry never touches
 * the lazy set.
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
 * Entity representing one entry of a code list.
 */
@Entity(name = "reference_data")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class ReferenceData extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "reference_data_id_seq";

    /**
     * allocationSize 25 has the provider take ids in blocks of 25 per sequence fetch, so it
     * expects the database sequence to step by 25.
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
    private Integer position;

    /**
     * Lazy, so the set is fetched on first access, and that access needs an open persistence
     * context.
     */
    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "reference_data_set_id")
    private ReferenceDataSet referenceDataSet;

    public ReferenceData() {
        super();
    }

    public ReferenceData(String uuid) {
        super(uuid);
    }
}
