package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.entity.Farm;
import be.dormevia.vision360.ui.fx.dao.FarmDao;
import be.dormevia.vision360.ui.fx.model.FarmFx;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only access to farms, returned as FarmFx view models.
 */
@Service
public class FarmService {
    private final FarmDao farmDao;

    /**
     * Constructor to create FarmService with a FarmDao.
     *
     * @param farmDao the FarmDao used by the service
     */
    public FarmService(FarmDao farmDao) {
        this.farmDao = farmDao;
    }

    /**
     * Retrieves all the farms.
     *
     * @return the Collection of FarmFx containing the retrieved farms
     */
    @Transactional
    public Collection<FarmFx> getFarms() {
        return mapToFx(farmDao.findAll());
    }

    /**
     * Retrieves all the active farms.
     *
     * @return the Collection of FarmFx containing the retrieved active farms
     */
    @Transactional
    public Collection<FarmFx> getActiveFarms() {
        return mapToFx(farmDao.getFarmsByActiveTrue());
    }

    /**
     * Maps an Iterable of Farm objects to a Collection of FarmFx objects.
     *
     * @param farms the Iterable of Farm objects to be mapped
     * @return the mapped Collection of FarmFx objects
     */
    private Collection<FarmFx> mapToFx(Iterable<Farm> farms) {
        // Sequential stream over whatever Iterable the DAO returns, keeping its order. Every farm
        // is mapped with both flags set to true, and empty input gives an empty list.
        return StreamSupport.stream(farms.spliterator(), false)
                .map(farm -> FarmFx.map(farm, true, true))
                .collect(Collectors.toList());
    }
}
