/*
 * Converts reporting template entities into DTOs carrying only the UUID, the hash and the template
 * data. No nested objects are mapped.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.ReportingTemplateDto;
import be.dormevia.vision360.commons.entity.ReportingTemplate;

import java.util.Collection;

public class ReportingTemplateMapper {
    private final UserMapper userMapper = new UserMapper();

    public ReportingTemplateDto toDto(ReportingTemplate entity) {
        if (entity == null) {
            return null;
        }
        var result = new ReportingTemplateDto();
        result.setUuid(entity.getUuid());
        result.setHash(entity.getHash());
        result.setData(entity.getData());
        return result;
    }

    /**
     * A null source gives an empty list, and null elements become null entries.
     */
    public Collection<ReportingTemplateDto> toDtos(Iterable<ReportingTemplate> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
