/*
 * Reads study types with their catalog versions from the local database. It looks one up by
 * identifier and version, or keeps the highest FINAL catalog version per identifier.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;
import be.dormevia.vision360.ui.fx.dao.StudyTypeDao;
import be.dormevia.vision360.ui.fx.model.StudyTypeFx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StudyTypeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StudyTypeService.class);

    private final StudyTypeDao studyTypeDao;

    public StudyTypeService(StudyTypeDao studyTypeDao) {
        this.studyTypeDao = studyTypeDao;
    }

    public List<StudyType> getStudyTypes() {
        LOGGER.info("Getting all StudyType (with CatalogVersion) from local database");
        return studyTypeDao.loadAllStudyTypesWithCatalog();
    }

    /**
     * Returns null when no type has this identifier and catalog version; otherwise it wraps the
     * entity in a StudyTypeFx.
     */
    public StudyTypeFx getStudyTypeByIdAndVersion(String identifier, long version) {
        return studyTypeDao.findByIdentifierAndCatalogVersionVersion(identifier, version)
                .map(StudyTypeFx::new)
                .orElse(null);
    }

    /**
     * Keeps, for each identifier, the type whose FINAL catalog has the highest version; types in
     * other statuses are ignored. For example, A in FINAL 2, FINAL 4 and draft 5 maps to version
     * 4. An identifier with no FINAL version is missing from the map.
     */
    public Map<String, StudyType> getStudyTypesForPublishedCatalog() {
        Map<String, StudyType> finalStudyTypesWithVersion = new HashMap<>();

        for (StudyType studyType: CollectionUtils.emptyIfNull(getStudyTypes())) {
            if (CatalogStatus.FINAL.equals(studyType.getCatalogVersion().getStatus())) {
                StudyType mappedStudyType = finalStudyTypesWithVersion.get(studyType.getIdentifier());

                // The strict comparison means that, on equal versions, the type met first stays in
                // the map.
                if (mappedStudyType == null || studyType.getCatalogVersion().getVersion() > mappedStudyType.getCatalogVersion().getVersion()) {
                    finalStudyTypesWithVersion.put(studyType.getIdentifier(), studyType);
                }
            }
        }

        return finalStudyTypesWithVersion;
    }
}
