package be.dormevia.vision360.commons.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Base of the DTOs exchanged with the central server: each one carries the uuid of its entity.
 */
@Data
public abstract class Vision360Dto implements Serializable {
    private String uuid;
}
