/*
 * Describes a study type by identifier and report hash, plus the question names it contains;
 * equality includes the parent's fields.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StudyTypeDto extends Vision360Dto {

    private String identifier;

    private String reportHash;

    private Collection<StudyTypeContentDto> contents;

}
