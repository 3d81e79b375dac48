/*
 * Spring Data repository for catalog versions, with finders derived from method names, one bulk
 * status update, and a latest-version lookup supplied by the CustomizedCatalogVersionDao fragment.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CatalogVersionDao extends JpaRepository<CatalogVersion, Long>, CustomizedCatalogVersionDao {

    CatalogVersion findByUuid(String uuid);

    List<CatalogVersion> findAllByStatusOrderByVersionDesc(CatalogStatus status);

    Optional<CatalogVersion> findCatalogVersionByVersionOnServer(long version);

    /**
     * Bulk JPQL update that skips the persistence context, so an already loaded CatalogVersion
     * keeps its old status; it needs a caller's transaction.
     */
    @Modifying
    @Query("update be.dormevia.vision360.commons.entity.CatalogVersion o set o.status = :value WHERE o.id = :id")
    void updateStatus(@Param("id") Long id, @Param("value") CatalogStatus status);

    @Override
    CatalogVersion findLatestCatalogVersion();
}
