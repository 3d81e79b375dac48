/*
 * One entry of a reference data set in transfer form: its name, display name and position.
 */
package be.dormevia.vision360.commons.dto;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
public class ReferenceDataDto extends Vision360Dto {
	private String name;
	private String displayName;
	private Integer position;
}
