/*
 * Converts study type content entries into DTOs that carry only the question name. The collection
 * form returns an empty list for a null source and keeps iteration order.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.StudyTypeContentDto;
import be.dormevia.vision360.commons.entity.StudyTypeContent;

import java.util.Collection;

public class StudyTypeContentMapper {

    public StudyTypeContentDto toDto(StudyTypeContent entity) {
        if (entity == null) {
            return null;
        }
        var result = new StudyTypeContentDto();
        result.setQuestionName(entity.getQuestionName());
        return result;
    }

    public Collection<StudyTypeContentDto> toDtos(Iterable<StudyTypeContent> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
