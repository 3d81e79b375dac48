/*
 * One answer, keyed by question name and sequence number, with its value kept as text.
 */
package be.dormevia.vision360.commons.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ResponseDto extends Vision360Dto {
    private String questionName;
    private int sequenceNumber;
    private String value;
}
