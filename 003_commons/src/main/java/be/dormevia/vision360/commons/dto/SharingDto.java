/*
 * Records that the study with studyUuid is shared from an assigner user to an assignee, with an
 * access right.
 */
package be.dormevia.vision360.commons.dto;

import be.dormevia.vision360.commons.enumeration.AccessRight;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SharingDto extends Vision360Dto {
	private String studyUuid;
	
	private UserRefDto assignee;
	private UserRefDto assigner;
	
	private AccessRight accessRight;
}
