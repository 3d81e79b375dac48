package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;

/**
 * Implementation of the CustomizedCatalogVersionDao fragment, picked up by Spring Data for
 * CatalogVersionDao.
 */
public class CustomizedCatalogVersionDaoImpl implements CustomizedCatalogVersionDao {

    private final EntityManager em;

    public CustomizedCatalogVersionDaoImpl(@Lazy EntityManager em) {
        this.em = em;
    }

    /**
     * The published (FINAL) catalog version with the highest version number, or null when there
     * is none. Drafts are left out.
     */
    @Override
    public CatalogVersion findLatestCatalogVersion() {
        return em.createQuery("select o from be.dormevia.vision360.commons.entity.CatalogVersion o "
                        + "where o.status = :status order by o.version desc", CatalogVersion.class)
                .setParameter("status", CatalogStatus.FINAL)
                .setMaxResults(1)
                .getResultList()
                .stream()
                .findFirst()
                .orElse(null);
    }
}
