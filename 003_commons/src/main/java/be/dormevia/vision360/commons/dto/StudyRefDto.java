package be.dormevia.vision360.commons.dto;

import be.dormevia.vision360.commons.enumeration.StudyScope;
import be.dormevia.vision360.commons.enumeration.StudyStatus;
import be.dormevia.vision360.commons.enumeration.StudySyncStatus;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality includes the Vision360Dto fields, so two studies match only if base fields and all
 * fields below are equal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StudyRefDto extends Vision360Dto {

    /**
     * UUID of the studyType referenced
     */
    private String studyTypeUuid;
    /**
     * login of the user that created the study
     */
    private String authorLogin;
    /**
     * SIREN of the farm that is reviewed by the study
     */
    private String farmSiren;
    /**
     * The minimal version of the question catalog needed to display the study correctly.
     */
    private long minimalCatalogVersion;
    /**
     * the technical version of the study
     */
    private long technicalVersion;
    /**
     * Version of the study
     */
    private long version;
    /**
     * date when this study has been created
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDate date;
    /**
     * current status of the study
     */
    private StudyStatus status;
    /**
     * SYNC status of the study
     */
    private StudySyncStatus sync;
    /**
     * audience of the study
     */
    private StudyScope scope;

    /**
     * The same pattern on the setter makes Jackson also read the date as a year-month-day string,
     * not only write it.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setDate(LocalDate date) {
        this.date = date;
    }
}
