/*
 * Converts question entities to flat DTOs. No nested objects are mapped, so the linked reference
 * data set travels only as its UUID.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.QuestionDto;
import be.dormevia.vision360.commons.entity.Question;

import java.util.Collection;

public class QuestionMapper {

    public QuestionDto toDto(Question entity) {
        if (entity == null) {
            return null;
        }
        var result = new QuestionDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setDisplayName(entity.getDisplayName());
        result.setPosition(entity.getPosition());
        result.setQuestionType(entity.getQuestionType());
        // Validation rules, formula and the style flag are handed over as the entity returns them,
        // with no parsing or evaluation here.
        result.setValidationRules(entity.getValidationRules());
        result.setFormula(entity.getFormula());
        result.setApplyStyleOnFormulaResult(entity.getApplyStyleOnFormulaResult());
        result.setGroovyType(entity.getGroovyType());
        result.setMandatory(entity.getMandatory());
        result.setReferenceDataSetUuid(entity.getReferenceDataSetUuid());
        return result;
    }

    public Collection<QuestionDto> toDtos(Iterable<Question> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
