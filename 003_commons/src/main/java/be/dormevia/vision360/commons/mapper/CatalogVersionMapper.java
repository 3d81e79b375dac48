/*
 * Converts catalog version entities into DTOs at two depths. The reference DTO holds identity,
 * version and status. The full DTO is built from that reference and adds mapped themes, study
 * types and reference data sets. Those nested collections go through their own mappers, which go
 * further down into question groups, questions and reference data.
 */
package be.dormevia.vision360.commons.mapper;

import be.dormevia.vision360.commons.dto.CatalogVersionDto;
import be.dormevia.vision360.commons.dto.CatalogVersionRefDto;
import be.dormevia.vision360.commons.entity.CatalogVersion;

import java.util.Collection;

public class CatalogVersionMapper {

    public CatalogVersionDto toDto(CatalogVersion entity) {
        if (entity == null) {
            return null;
        }
        // The full DTO is seeded from the reference DTO, so both forms carry the same identity
        // fields. Each nested mapper is created anew on every call.
        var result = new CatalogVersionDto(toRefDto(entity));
        result.setThemes(new ThemeMapper().toDtos(entity.getThemes()));
        result.setStudyTypes(new StudyTypeMapper().toDtos(entity.getStudyTypes()));
        result.setReferenceDatas(new ReferenceDataSetMapper().toDtos(entity.getReferenceDataSets()));
        return result;
    }

    public CatalogVersionRefDto toRefDto(CatalogVersion entity) {
        if (entity == null) {
            return null;
        }
        var result = new CatalogVersionRefDto();
        result.setUuid(entity.getUuid());
        result.setVersion(entity.getVersion());
        result.setStatus(entity.getStatus());
        return result;
    }

    public Collection<CatalogVersionDto> toDtos(Iterable<CatalogVersion> entites) {
        return MapperHelpers.toDtos(entites, this::toDto);
    }

    public Collection<CatalogVersionRefDto> toRefDtos(Iterable<CatalogVersion> entites) {
        return MapperHelpers.toDtos(entites, this::toRefDto);
    }

}
