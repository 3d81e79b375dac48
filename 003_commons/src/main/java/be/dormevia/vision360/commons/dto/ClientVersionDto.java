package be.dormevia.vision360.commons.dto;

import java.util.List;

import lombok.Data;

/**
 * The client versions the server still accepts, and where to get a new one.
 */
@Data
public class ClientVersionDto {
    private List<String> versions;
    private String url;
}
