/*
 * Converts sharing records into DTOs holding the study UUID, the access right, and the assignee
 * and assigner users.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.SharingDto;
import be.dormevia.vision360.commons.entity.Sharing;

import java.util.Collection;

public class SharingMapper {

    /**
     * One user mapper is kept per sharing mapper and reused for both users on every call.
     */
    private final UserMapper userMapper = new UserMapper();

    public SharingDto toDto(Sharing entity) {
        if (entity == null) {
            return null;
        }
        var result = new SharingDto();
        result.setUuid(entity.getUuid());
        result.setStudyUuid(entity.getStudyUuid());
        // Users go through the full user mapping, so each also carries its managers as reference
        // DTOs. A null user stays null.
        result.setAssignee(userMapper.toDto(entity.getAssignee()));
        result.setAssigner(userMapper.toDto(entity.getAssigner()));
        result.setAccessRight(entity.getAccessRight());
        return result;
    }

    public Collection<SharingDto> toDtos(Iterable<Sharing> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

}
