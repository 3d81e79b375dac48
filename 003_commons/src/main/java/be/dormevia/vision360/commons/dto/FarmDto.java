/*
 * Carries a farm's full record: the reference fields inherited from FarmRefDto plus legal form,
 * separate official and mailing addresses, contact details and a sync timestamp. Lombok's
 * callSuper equality also compares the inherited fields.
 */
package be.dormevia.vision360.commons.dto;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@XmlType
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class FarmDto extends FarmRefDto {
	private String legalForm;
	
	private String officialRecipient;
	private String officialStreet;
	private String officialAdditionalInfo;
	private String officialPostalCode;
	private String officialLocality;
	
	private String mailingRecipient;
	private String mailingStreet;
	private String mailingAdditionalInfo;
	private String mailingPostalCode;
	private String mailingLocality;
	
	private String phone;
	private String mobilePhone;
	private String email;
	
	private LocalDateTime syncTimestamp;

	/**
	 * Copies the five reference fields; every field declared in this class stays null until it is
	 * set.
	 */
	public FarmDto(FarmRefDto farmRef) {
		this.setUuid(farmRef.getUuid());
		this.setName(farmRef.getName());
		this.setSiren(farmRef.getSiren());
		this.setVersion(farmRef.getVersion());
		this.setActive(farmRef.isActive());
	}
	
	
}
