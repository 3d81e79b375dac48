/*
 * Extends a user reference with the user's managers, themselves given as lightweight references.
 */
package be.dormevia.vision360.commons.dto;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class UserDto extends UserRefDto {
    private Collection<UserRefDto> managers;

    /**
     * Copies each reference field one by one through setters, turning a UserRefDto into a UserDto;
     * managers stays null until set.
     */
    public UserDto(UserRefDto userRef) {
        this.setUuid(userRef.getUuid());
        this.setLogin(userRef.getLogin());
        this.setEmail(userRef.getEmail());
        this.setFirstname(userRef.getFirstname());
        this.setLastname(userRef.getLastname());
        this.setDisplayName(userRef.getDisplayName());
        this.setActive(userRef.isActive());
        this.setAdmin(userRef.isAdmin());
    }
}
