/*
 * Converts reference data sets into DTOs. It copies identity, names and position, and nests the
 * entries of each set through the reference data mapper.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.ReferenceDataSetDto;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;

import java.util.Collection;

public class ReferenceDataSetMapper {

    public ReferenceDataSetDto toDto(ReferenceDataSet entity) {
        if (entity == null) {
            return null;
        }
        var result = new ReferenceDataSetDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setDisplayName(entity.getDisplayName());
        result.setPosition(entity.getPosition());
        // A fresh entry mapper is made for each set, and a null entry collection yields an empty
        // list.
        result.setReferenceData(new ReferenceDataMapper().toDtos(entity.getReferenceData()));
        return result;
    }

    public Collection<ReferenceDataSetDto> toDtos(Iterable<ReferenceDataSet> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
