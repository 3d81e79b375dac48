/*
 * Extends a study reference with resolved related data: the author user, the farm reference, a
 * study type identifier, the study's sharings and the catalog version reference. The constructor
 * copies the reference's scalar fields. The class writes out its own accessors, toString, equals
 * and hashCode in Lombok's callSuper style, so equality and hashing cover both inherited and added
 * fields.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;

public class StudyDetailedRefDto extends StudyRefDto {
	private UserDto author;
	private FarmRefDto farm;
	private String studyTypeIdentifier;
	private Collection<SharingDto> sharings;
	private CatalogVersionRefDto catalogVersion;

	/**
	 * Copies the ten inherited fields of the reference; author, farm, studyTypeIdentifier,
	 * sharings and catalogVersion stay null.
	 */
	public StudyDetailedRefDto(StudyRefDto studyRef) {
		this.setUuid(studyRef.getUuid());
		this.setFarmSiren(studyRef.getFarmSiren());
		this.setStudyTypeUuid(studyRef.getStudyTypeUuid());
		this.setMinimalCatalogVersion(studyRef.getMinimalCatalogVersion());
		this.setVersion(studyRef.getVersion());
		this.setSync(studyRef.getSync());
		this.setDate(studyRef.getDate());
		this.setAuthorLogin(studyRef.getAuthorLogin());
		this.setStatus(studyRef.getStatus());
		this.setTechnicalVersion(studyRef.getTechnicalVersion());
	}

	public UserDto getAuthor() {
		return author;
	}

	public FarmRefDto getFarm() {
		return farm;
	}

	public String getStudyTypeIdentifier() {
		return studyTypeIdentifier;
	}

	public Collection<SharingDto> getSharings() {
		return sharings;
	}

	public CatalogVersionRefDto getCatalogVersion() {
		return catalogVersion;
	}

	public void setAuthor(UserDto author) {
		this.author = author;
	}

	public void setFarm(FarmRefDto farm) {
		this.farm = farm;
	}

	public void setStudyTypeIdentifier(String studyTypeIdentifier) {
		this.studyTypeIdentifier = studyTypeIdentifier;
	}

	public void setSharings(Collection<SharingDto> sharings) {
		this.sharings = sharings;
	}

	public void setCatalogVersion(CatalogVersionRefDto catalogVersion) {
		this.catalogVersion = catalogVersion;
	}

	@Override
	public String toString() {
		// Prints only the five fields declared here.
		return "StudyDetailedRefDto(author=" + this.getAuthor() + ", farm=" + this.getFarm() + ", studyTypeIdentifier="
				+ this.getStudyTypeIdentifier() + ", sharings=" + this.getSharings() + ", catalogVersion="
				+ this.getCatalogVersion() + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof StudyDetailedRefDto))
			return false;
		final StudyDetailedRefDto other = (StudyDetailedRefDto) o;
		// Asking the other object's canEqual keeps equality symmetric: a subclass that overrides
		// canEqual can refuse to equal a plain StudyDetailedRefDto.
		if (!other.canEqual(this))
			return false;
		// The superclass compares the inherited fields first; only then are the five added fields
		// checked.
		if (!super.equals(o))
			return false;
		final Object thisAuthor = this.getAuthor();
		final Object otherAuthor = other.getAuthor();
		// Two nulls match and one null does not; otherwise the field's own equals decides.
		if (thisAuthor == null ? otherAuthor != null : !thisAuthor.equals(otherAuthor))
			return false;
		final Object thisFarm = this.getFarm();
		final Object otherFarm = other.getFarm();
		if (thisFarm == null ? otherFarm != null : !thisFarm.equals(otherFarm))
			return false;
		final Object thisStudyTypeIdentifier = this.getStudyTypeIdentifier();
		final Object otherStudyTypeIdentifier = other.getStudyTypeIdentifier();
		if (thisStudyTypeIdentifier == null ? otherStudyTypeIdentifier != null
				: !thisStudyTypeIdentifier.equals(otherStudyTypeIdentifier))
			return false;
		final Object thisSharings = this.getSharings();
		final Object otherSharings = other.getSharings();
		// Sharings are compared with the collection's own equals, so a List and a Set holding the
		// same elements do not match.
		if (thisSharings == null ? otherSharings != null : !thisSharings.equals(otherSharings))
			return false;
		final Object thisCatalogVersion = this.getCatalogVersion();
		final Object otherCatalogVersion = other.getCatalogVersion();
		if (thisCatalogVersion == null ? otherCatalogVersion != null
				: !thisCatalogVersion.equals(otherCatalogVersion))
			return false;
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof StudyDetailedRefDto;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Starting from the superclass hash and folding in each field as result*59 plus its hash,
		// with 43 for null, keeps hashing consistent with equals; with a super hash of 1 and a
		// null author, the first step gives 1*59+43 = 102.
		int result = super.hashCode();
		final Object author = this.getAuthor();
		result = result * PRIME + (author == null ? 43 : author.hashCode());
		final Object farm = this.getFarm();
		result = result * PRIME + (farm == null ? 43 : farm.hashCode());
		final Object studyTypeIdentifier = this.getStudyTypeIdentifier();
		result = result * PRIME + (studyTypeIdentifier == null ? 43 : studyTypeIdentifier.hashCode());
		final Object sharings = this.getSharings();
		result = result * PRIME + (sharings == null ? 43 : sharings.hashCode());
		final Object catalogVersion = this.getCatalogVersion();
		result = result * PRIME + (catalogVersion == null ? 43 : catalogVersion.hashCode());
		return result;
	}

	/**
	 * Declaring the copy constructor removes Java's implicit no-argument constructor, so this one
	 * restores creation with every added field left null.
	 */
	public StudyDetailedRefDto() {
	}
}
