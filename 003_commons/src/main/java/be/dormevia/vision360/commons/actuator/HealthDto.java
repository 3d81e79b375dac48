package be.dormevia.vision360.commons.actuator;

import lombok.Data;

/**
 * The health answer of the central server; its status is "UP" when the server is available.
 */
@Data
public class HealthDto {
    private String status;
}
