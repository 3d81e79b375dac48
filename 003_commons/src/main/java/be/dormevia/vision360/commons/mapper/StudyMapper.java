/*
 * Converts study entities at three depths. The reference DTO flattens related objects to keys: the
 * farm's SIREN, the author's login and the study type's UUID. The full DTO adds the responses. The
 * detailed reference DTO adds the author as a user DTO, the farm reference, the study type
 * identifier, and the catalog version reference reached through the study type. Both richer forms
 * start from the reference DTO, so they share its fields.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.StudyDetailedRefDto;
import be.dormevia.vision360.commons.dto.StudyDto;
import be.dormevia.vision360.commons.dto.StudyRefDto;
import be.dormevia.vision360.commons.entity.Study;

import java.util.Collection;

public class StudyMapper {

    public StudyDto toDto(Study entity) {
        if (entity == null) {
            return null;
        }
        var result = new StudyDto(toRefDto(entity));
        result.setResponses(new ResponseMapper().toDtos(entity.getResponses()));
        return result;
    }

    /**
     * Requires a farm, an author and a study type on the study, since each is dereferenced without
     * a null check.
     */
    public StudyRefDto toRefDto(Study entity) {
        if (entity == null) {
            return null;
        }
        var result = new StudyRefDto();
        result.setUuid(entity.getUuid());
        result.setFarmSiren(entity.getFarm().getSiren());
        result.setAuthorLogin(entity.getAuthor().getLogin());
        result.setMinimalCatalogVersion(entity.getMinimalCatalogVersion());
        result.setDate(entity.getCreationDate());
        result.setStudyTypeUuid(entity.getStudyType().getUuid());
        result.setStatus(entity.getStatus());
        result.setSync(entity.getSync());
        result.setVersion(entity.getVersion());
        result.setTechnicalVersion(entity.getTechnicalVersion());
        result.setScope(entity.getScope());
        return result;
    }

    public StudyDetailedRefDto toDetailedRefDto(Study entity) {
        if (entity == null) {
            return null;
        }
        var result = new StudyDetailedRefDto(toRefDto(entity));
        result.setAuthor(new UserMapper().toDto(entity.getAuthor()));
        result.setFarm(new FarmMapper().toRefDto(entity.getFarm()));
        // The catalog version comes from the study type, not from the minimal catalog version
        // field copied in the reference DTO.
        result.setStudyTypeIdentifier(entity.getStudyType().getIdentifier());
        result.setCatalogVersion(new CatalogVersionMapper().toRefDto(entity.getStudyType().getCatalogVersion()));
        return result;
    }

    public Collection<StudyDto> toDtos(Iterable<Study> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

    public Collection<StudyRefDto> toRefDtos(Iterable<Study> entites) {
        return MapperHelpers.toDtos(entites, this::toRefDto);
    }

    public Collection<StudyDetailedRefDto> toDetailedRefDtos(Iterable<Study> entites) {
        return MapperHelpers.toDtos(entites, this::toDetailedRefDto);
    }

}
