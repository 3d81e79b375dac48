/*
 * Converts study types into DTOs with identity, identifier and report hash. It nests the contents
 * as question-name DTOs through the content mapper.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.StudyTypeDto;
import be.dormevia.vision360.commons.entity.StudyType;

import java.util.Collection;

public class StudyTypeMapper {

    public StudyTypeDto toDto(StudyType entity) {
        if (entity == null) {
            return null;
        }
        var result = new StudyTypeDto();
        result.setUuid(entity.getUuid());
        result.setIdentifier(entity.getIdentifier());
        result.setReportHash(entity.getReportHash());
        // A null contents collection yields an empty list.
        result.setContents(new StudyTypeContentMapper().toDtos(entity.getContents()));
        return result;
    }

    public Collection<StudyTypeDto> toDtos(Iterable<StudyType> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
