/*
 * Maps a study type within a catalog version. It holds an identifier, a report hash, its content
 * rows naming questions, and the studies that use it. Deleting a study type also deletes its
 * contents but not its studies. The hand-written equals and hashCode replace the ones @Data would
 * generate, keying on identifier and catalog version.
 */
package be.dormevia.vision360.commons.entity;

import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.SEQUENCE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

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
import lombok.Data;
import lombok.Setter;
import lombok.ToString;

@Data
@Entity(name = "study_type")
@ToString(onlyExplicitlyIncluded = true)
public class StudyType extends Vision360Entity {


	private static final String DB_SEQUENCE_NAME = "study_type_id_seq";
	@Id
	@GeneratedValue(strategy=SEQUENCE, generator=DB_SEQUENCE_NAME)
	@SequenceGenerator(name = DB_SEQUENCE_NAME, sequenceName = DB_SEQUENCE_NAME, allocationSize = 25)
	private Long id;

	@Basic
	@ToString.Include
	private String identifier;

	@Basic
	@Column(name = "report_hash")
	private String reportHash;
	
	@ManyToOne(fetch = LAZY)
	@JoinColumn(name = "catalog_version_id")
	private CatalogVersion catalogVersion;

	@OneToMany(mappedBy = "studyType", fetch = LAZY, cascade = CascadeType.REMOVE)
	@Setter(AccessLevel.NONE)
	private Collection<StudyTypeContent> contents = new ArrayList<>();

	@OneToMany(mappedBy = "studyType", fetch = LAZY)
	@Setter(AccessLevel.NONE)
	private Collection<Study> studies = new ArrayList<>();

	public StudyType() {
		super();
	}

	public StudyType(String uuid) {
		super(uuid);
	}

	/**
	 * Chains to the uuid constructor, so a blank uuid still gets a random one.
	 */
	public StudyType(String uuid, String identifier) {
		this(uuid);
		this.identifier = identifier;
	}

	/**
	 * Two study types are equal when their identifiers and catalog versions match, whatever their
	 * id or uuid. The same identifier under two catalog versions gives two distinct types.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o != null && getClass() == o.getClass()) {
			StudyType studyType = (StudyType) o;
			return Objects.equals(identifier, studyType.identifier)
					&& Objects.equals(catalogVersion, studyType.catalogVersion);
		}
		return false;
	}

	/**
	 * Hashes the same two fields as equals, so equal types share a hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(identifier, catalogVersion);
	}

}
