/*
 * A reference to one catalog version, holding its uuid, version number and status, with two
 * comparators for sorting such references.
 */
package be.dormevia.vision360.commons.dto;

import be.dormevia.vision360.commons.enumeration.CatalogStatus;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CatalogVersionRefDto extends Vision360Dto {

	/**
	 * The DRAFT version sorts before every other one.
	 */
	public static final Comparator<CatalogVersionRefDto> DRAFT_FIRST =
			Comparator.comparing(dto -> dto.getStatus() != CatalogStatus.DRAFT);

	/**
	 * Newest first, by descending version.
	 */
	public static final Comparator<CatalogVersionRefDto> LAST_FIRST =
			Comparator.comparingLong(CatalogVersionRefDto::getVersion).reversed();

	/**
	 * The key of LAST_FIRST: a higher version sorts earlier.
	 */
	private long version;
	/**
	 * DRAFT_FIRST compares the boolean status != DRAFT, and false orders before true, so drafts
	 * come first.
	 */
	private CatalogStatus status;
}
