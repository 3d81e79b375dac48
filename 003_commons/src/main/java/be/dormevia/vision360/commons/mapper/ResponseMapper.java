/*
 * Converts study responses to DTOs that hold the question name, the sequence number and the value.
 * No UUID is set on the DTO, so that pair is all that ties a response to its question.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.ResponseDto;
import be.dormevia.vision360.commons.entity.Response;

import java.util.Collection;

public class ResponseMapper {

    public ResponseDto toDto(Response entity) {
        if (entity == null) {
            return null;
        }
        var result = new ResponseDto();
        result.setQuestionName(entity.getQuestionName());
        result.setSequenceNumber(entity.getSequenceNumber());
        result.setValue(entity.getValue());
        return result;
    }

    public Collection<ResponseDto> toDtos(Iterable<Response> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
