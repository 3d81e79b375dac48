/*
 * Converts question group entities to DTOs. It copies identity, naming, position, column count and
 * group type, and nests each group's questions as DTOs through the question mapper.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.QuestionGroupDto;
import be.dormevia.vision360.commons.entity.QuestionGroup;

import java.util.Collection;

public class QuestionGroupMapper {

    public QuestionGroupDto toDto(QuestionGroup entity) {
        if (entity == null) {
            return null;
        }
        var result = new QuestionGroupDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setDisplayName(entity.getDisplayName());
        result.setPosition(entity.getPosition());
        result.setColumnCount(entity.getColumnCount());
        result.setQuestionGroupType(entity.getQuestionGroupType());
        // A null question collection becomes an empty list through the shared helper, never null.
        result.setQuestions(new QuestionMapper().toDtos(entity.getQuestions()));
        return result;
    }

    public Collection<QuestionGroupDto> toDtos(Iterable<QuestionGroup> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
