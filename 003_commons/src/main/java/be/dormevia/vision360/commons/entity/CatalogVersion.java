/*
 * Persists a catalog version in the catalog_version table, with a lifecycle status, a business
 * version number, a server version number and the study types, themes and reference data sets that
 * point back to it. JPA updates technicalVersion for optimistic locking, while equals, hashCode
 * and toString use only the business version.
 */
package be.dormevia.vision360.commons.entity;

import be.dormevia.vision360.commons.enumeration.CatalogStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity representing a catalog version.
 *
 */
@Entity(name = "catalog_version")
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
public class CatalogVersion extends Vision360Entity {

    private static final String DB_SEQUENCE_NAME = "catalog_version_id_seq";

    /**
     * Ids come from catalog_version_id_seq, and the provider reserves them in blocks of 25 per
     * sequence call.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = DB_SEQUENCE_NAME)
    @SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
    private Long id;

    @Basic
    @Enumerated(EnumType.STRING)
    private CatalogStatus status;

    /**
     * This is the optimistic-lock counter. JPA raises it on each update and rejects a write that
     * carries a stale value. It is separate from the business version below.
     */
    @Version
    @Column(name = "technical_version")
    private long technicalVersion;

    @Basic
    @ToString.Include
    private long version;

    @Basic
    @Column(name = "version_on_server")
    private long versionOnServer;

    /**
     * This is the inverse side, owned by each child's catalogVersion field, so adding to this list
     * alone persists nothing. With no setter, callers cannot replace the list instance.
     */
    @OneToMany(mappedBy = "catalogVersion", fetch = FetchType.LAZY)
    @Setter(AccessLevel.NONE)
    private Collection<StudyType> studyTypes = new ArrayList<>();

    @OneToMany(mappedBy = "catalogVersion", fetch = FetchType.LAZY)
    @Setter(AccessLevel.NONE)
    private Collection<Theme> themes = new ArrayList<>();

    @OneToMany(mappedBy = "catalogVersion", fetch = FetchType.LAZY)
    @Setter(AccessLevel.NONE)
    private Collection<ReferenceDataSet> referenceDataSets = new ArrayList<>();

    public CatalogVersion() {
        super();
        this.status = CatalogStatus.DRAFT;
    }

    /**
     * Unlike the no-argument constructor, this one leaves status null until it is set.
     */
    public CatalogVersion(final String uuid) {
        super(uuid);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CatalogVersion that = (CatalogVersion) o;
        // Only version counts, so two catalog versions numbered 3 are equal even with different
        // ids. The classes must also match exactly.
        return version == that.version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }
}
