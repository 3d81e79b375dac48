/*
 * Extends a study reference with its collection of responses; equality and hash code cover both
 * the inherited fields and responses.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class StudyDto extends StudyRefDto {
    Collection<ResponseDto> responses;

    /**
     * Copies the uuid and every field declared in StudyRefDto through setters; responses stays
     * null until set, and a field added to StudyRefDto must also be copied here.
     */
    public StudyDto(StudyRefDto studyRef) {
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
        this.setScope(studyRef.getScope());
    }
}
