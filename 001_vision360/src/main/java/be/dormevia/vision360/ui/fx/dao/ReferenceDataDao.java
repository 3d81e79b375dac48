/*
 * Reference data repository whose finder follows the referenceDataSet association by id and
 * returns an empty collection when none match.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.ReferenceData;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReferenceDataDao extends JpaRepository<ReferenceData, Long> {

    Collection<ReferenceData> findReferenceDataByReferenceDataSet_Id(long id);
}
