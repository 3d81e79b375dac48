/*
 * A reference to a user in transfer form: login, email, first and last name, display name, and
 * active and admin flags.
 */
package be.dormevia.vision360.commons.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class UserRefDto extends Vision360Dto {
    private String login;
    private String email;
    private String firstname;
    private String lastname;
    private String displayName;
    private boolean active;
    private boolean admin;
}
