/*
 * Maps a code list of one catalog version to the reference_data_set table, and gives access to its
 * ReferenceData entries. The entries collection is the inverse side of each entry's
 * referenceDataSet field. The link is therefore stored from the entry, not from this list.
 * Removing a set through the entity manager cascades the remove to its entries.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Entity representing a code list of a catalog version. Deleting a set deletes its reference
 * data.
 */
@Entity(name = "reference_data_set")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class ReferenceDataSet extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "reference_data_set_id_seq";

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

    @ManyToOne(fetch = LAZY)
    @JoinColumn(name = "catalog_version_id")
    private CatalogVersion catalogVersion;

    /**
     * There is no setter, so this initial list stays the only instance and callers change its
     * content through the getter. An entry added here without its own referenceDataSet set gets no
     * reference_data_set_id, because mappedBy makes the entry's column the owner.
     */
    @OneToMany(mappedBy = "referenceDataSet", fetch = LAZY, cascade = CascadeType.REMOVE)
    @Setter(AccessLevel.NONE)
    private Collection<ReferenceData> referenceData = new ArrayList<>();

    public ReferenceDataSet() {
        super();
    }

    public ReferenceDataSet(String uuid) {
        super(uuid);
    }
}
