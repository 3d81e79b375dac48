/*
 * Declares one custom lookup, mixed into CatalogVersionDao as a repository fragment.
 */
package be.dormevia.vision360.ui.fx.dao;

import be.dormevia.vision360.commons.entity.CatalogVersion;

public interface CustomizedCatalogVersionDao {

    CatalogVersion findLatestCatalogVersion();
}
