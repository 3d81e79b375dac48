/*
 * Converts themes into DTOs with identity, names and position, and nests question groups, which in
 * turn nest their questions. One theme conversion thus walks the whole theme subtree.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.ThemeDto;
import be.dormevia.vision360.commons.entity.Theme;

import java.util.Collection;

public class ThemeMapper {

    public ThemeDto toDto(Theme entity) {
        if (entity == null) {
            return null;
        }
        var result = new ThemeDto();
        result.setUuid(entity.getUuid());
        result.setName(entity.getName());
        result.setDisplayName(entity.getDisplayName());
        result.setPosition(entity.getPosition());
        result.setQuestionGroups(new QuestionGroupMapper().toDtos(entity.getQuestionGroups()));
        return result;
    }

    public Collection<ThemeDto> toDtos(Iterable<Theme> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
