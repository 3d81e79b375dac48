package be.dormevia.vision360.commons.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A report template archive and the hash of its content.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportingTemplateDto extends Vision360Dto {
    private String hash;
    private byte[] data;
}
