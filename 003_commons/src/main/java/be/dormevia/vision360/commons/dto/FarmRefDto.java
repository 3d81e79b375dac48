/*
 * A reference to one farm in transfer form: its siren, name, version and active flag.
 */
package be.dormevia.vision360.commons.dto;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FarmRefDto extends Vision360Dto {
	private String siren;
	private String name;
	private long version;
	private boolean active;
}
