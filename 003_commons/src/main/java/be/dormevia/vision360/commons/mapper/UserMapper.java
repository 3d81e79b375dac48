/*
 * Converts users into a reference DTO with identity, names, flags and email, or into a full DTO
 * that adds the user's managers. Managers are mapped as reference DTOs only, so the conversion
 * stops after one level of the manager chain.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.UserDto;
import be.dormevia.vision360.commons.dto.UserRefDto;
import be.dormevia.vision360.commons.entity.User;

import com.google.common.base.Strings;

import java.util.Collection;

public class UserMapper {

    public UserDto toDto(User entity) {
        if (entity == null) {
            return null;
        }
        var result = new UserDto(toRefDto(entity));
        result.setManagers(toRefDtos(entity.getManagers()));
        return result;
    }

    public UserRefDto toRefDto(User entity) {
        if (entity == null) {
            return null;
        }
        var result = new UserRefDto();
        result.setUuid(entity.getUuid());
        result.setLogin(entity.getLogin());
        // Email, first name and last name become empty strings when null. Login and display name
        // are copied as they are.
        result.setEmail(Strings.nullToEmpty(entity.getEmail()));
        result.setFirstname(Strings.nullToEmpty(entity.getFirstname()));
        result.setLastname(Strings.nullToEmpty(entity.getLastname()));
        result.setDisplayName(entity.getDisplayName());
        result.setActive(entity.isActive());
        result.setAdmin(entity.isAdmin());
        return result;
    }

    public Collection<UserDto> toDtos(Iterable<User> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

    public Collection<UserRefDto> toRefDtos(Iterable<User> entites) {
        return MapperHelpers.toDtos(entites, this::toRefDto);
    }

}
