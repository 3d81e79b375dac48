/*
 * Reads and edits reference data sets and their entries through two DAOs, within Spring
 * transactions. Read results are sorted and converted into UI model objects. Writes add a single
 * entry to a set or delete entries by id.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.ReferenceData;
import be.dormevia.vision360.commons.entity.ReferenceDataSet;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataDao;
import be.dormevia.vision360.ui.fx.dao.ReferenceDataSetDao;
import be.dormevia.vision360.ui.fx.model.ReferenceDataFx;
import be.dormevia.vision360.ui.fx.model.ReferenceDataSetFx;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ReferenceDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceDataService.class);

    private ReferenceDataSetDao referenceDataSetDao;
    private ReferenceDataDao referenceDataDao;

    public ReferenceDataService(ReferenceDataSetDao referenceDataSetDao, ReferenceDataDao referenceDataDao) {
        this.referenceDataSetDao = referenceDataSetDao;
        this.referenceDataDao = referenceDataDao;
    }

    /**
     * Sets are sorted by display name, then sets whose reference data is null or empty are
     * dropped. For example, B with 2 entries, A with none and C with null yields only B.
     */
    public List<ReferenceDataSetFx> getReferenceDataSetsInCatalogWithAtLeastOneElement(long catalogVersionId) {
        return referenceDataSetDao.findReferenceDataSetByCatalogVersion_Id(catalogVersionId)
                .stream()
                .sorted(Comparator.comparing(ReferenceDataSet::getDisplayName))
                .filter(set -> CollectionUtils.emptyIfNull(set.getReferenceData()).size() > 0)
                .map(ReferenceDataSetFx::new)
                .collect(Collectors.toList());
    }

    /**
     * Entries are ordered by name, not by display name or stored position.
     */
    public List<ReferenceDataFx> getReferenceDataForSet(long referenceDataSetId) {
        return referenceDataDao.findReferenceDataByReferenceDataSet_Id(referenceDataSetId)
                .stream()
                .sorted(Comparator.comparing(ReferenceData::getName))
                .map(ReferenceDataFx::new)
                .collect(Collectors.toList());
    }

    /**
     * findById(...).get() throws NoSuchElementException when the set id is unknown. The position
     * is stored exactly as given. A blank display name falls back to the name, so name "RED" with
     * display name "  " is stored as "RED".
     */
    public ReferenceDataFx addReferenceDataInSet(final Long referenceDataSetId, final int position, final String name,
                                                 final String displayName) {
        ReferenceData referenceData = new ReferenceData();
        referenceData.setReferenceDataSet(referenceDataSetDao.findById(referenceDataSetId).get());
        referenceData.setName(name);
        String displayNameToUse = displayName;
        if (StringUtils.isBlank(displayNameToUse)) {
            displayNameToUse = name;
        }
        referenceData.setDisplayName(displayNameToUse);
        referenceData.setPosition(position);

        // The UI model wraps the entity returned by save rather than the local instance.
        return new ReferenceDataFx(referenceDataDao.save(referenceData));
    }

    /**
     * Each id is deleted separately inside the class-level transaction. An empty list does
     * nothing, and a runtime exception rolls back the earlier deletes.
     */
    public void remove(List<Long> ids) {
        for (Long id : ids) {
            referenceDataDao.deleteById(id);
        }
    }
}
