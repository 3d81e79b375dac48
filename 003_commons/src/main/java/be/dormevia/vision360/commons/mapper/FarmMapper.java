/*
 * Converts farm entities into one of two DTOs. The reference DTO holds identity, SIREN, version
 * and the active flag. The full DTO adds legal form, official and mailing addresses, contact
 * details and the sync timestamp. The collection variants apply either conversion to each element
 * through the shared helper.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.FarmDto;
import be.dormevia.vision360.commons.dto.FarmRefDto;
import be.dormevia.vision360.commons.entity.Farm;

import java.util.Collection;

public class FarmMapper {

    public FarmDto toDto(Farm entity) {
        if (entity == null) {
            return null;
        }
        // Built on the reference DTO, so every full DTO also holds the identity fields set in
        // toRefDto. Fields are copied as the entity returns them, with no defaulting of nulls.
        var result = new FarmDto(toRefDto(entity));
        result.setLegalForm(entity.getLegalForm());
        result.setOfficialRecipient(entity.getOfficialRecipient());
        result.setOfficialStreet(entity.getOfficialStreet());
        result.setOfficialPostalCode(entity.getOfficialPostalCode());
        result.setOfficialLocality(entity.getOfficialLocality());
        result.setMailingRecipient(entity.getMailingRecipient());
        result.setMailingStreet(entity.getMailingStreet());
        result.setMailingPostalCode(entity.getMailingPostalCode());
        result.setMailingLocality(entity.getMailingLocality());
        result.setPhone(entity.getPhone());
        result.setMobilePhone(entity.getMobilePhone());
        result.setEmail(entity.getEmail());
        result.setSyncTimestamp(entity.getSyncTimestamp());
        return result;
    }

    /**
     * Null in, null out. This lighter form is also used when a farm appears inside a detailed
     * study reference.
     */
    public FarmRefDto toRefDto(Farm entity) {
        if (entity == null) {
            return null;
        }
        var result = new FarmRefDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setSiren(entity.getSiren());
        result.setVersion(entity.getVersion());
        result.setActive(entity.getActive());
        return result;
    }

    public Collection<FarmDto> toDtos(Iterable<Farm> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

    public Collection<FarmRefDto> toRefDtos(Iterable<Farm> entites) {
        return MapperHelpers.toDtos(entites, this::toRefDto);
    }

}
