/*
 * A reference data set with its entries nested inside; questions point to it through
 * referenceDataSetUuid.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
public class ReferenceDataSetDto extends Vision360Dto {
	private String name;
	private String displayName;
	private Integer position;
	private Collection<ReferenceDataDto> referenceData;
}
