/*
 * Converts reference data entries, the leaves of a reference data set, into DTOs holding identity,
 * names and position. The collection form keeps the source order and maps a null source to an
 * empty list.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.ReferenceDataDto;
import be.dormevia.vision360.commons.entity.ReferenceData;

import java.util.Collection;

public class ReferenceDataMapper {

    public ReferenceDataDto toDto(ReferenceData entity) {
        if (entity == null) {
            return null;
        }
        var result = new ReferenceDataDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setDisplayName(entity.getDisplayName());
        result.setPosition(entity.getPosition());
        return result;
    }

    public Collection<ReferenceDataDto> toDtos(Iterable<ReferenceData> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
