/*
 * Wraps a catalog version entity as read-only JavaFX properties for the UI. The constructor copies
 * the status and version number once, and the study themes are attached later through setThemes.
 * Until setThemes has been called, both theme accessors return null, so callers must set the
 * themes first.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.CatalogVersion;
import be.dormevia.vision360.commons.enumeration.CatalogStatus;

import java.util.Collection;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CatalogVersionFx extends RootFx {

    private final ReadOnlyObjectProperty<CatalogStatus> catalogStatus;
    private final ReadOnlyLongProperty version;
    private ReadOnlyListProperty<ThemeFx> studyThemes;

    /**
     * Status and version are copied here at construction, and nothing in this class updates them
     * from the entity afterwards.
     */
    public CatalogVersionFx(CatalogVersion catalogVersion) {
        super(catalogVersion.getId(), catalogVersion.getUuid());
        this.catalogStatus = new ReadOnlyObjectWrapper<>(catalogVersion.getStatus());
        this.version = new ReadOnlyLongWrapper(catalogVersion.getVersion());
    }

    /**
     * Each call builds a fresh observable list and a new property that replaces the previous one,
     * so listeners bound to an earlier studyThemesProperty keep observing the old list.
     */
    public void setThemes(Collection<ThemeFx> themes) {
        ObservableList<ThemeFx> studyThemesCollection = FXCollections.observableArrayList();
        studyThemesCollection.addAll(themes);
        this.studyThemes = new ReadOnlyListWrapper<>(studyThemesCollection);
    }

    public ReadOnlyListProperty<ThemeFx> studyThemesProperty() {
        return this.studyThemes;
    }

    public ReadOnlyListProperty<ThemeFx> getStudyThemes() {
        return this.studyThemes;
    }

    public CatalogStatus getCatalogVersionStatus() {
        return catalogStatus.get();
    }

    public ReadOnlyObjectProperty<CatalogStatus> catalogVersionStatusProperty() {
        return catalogStatus;
    }

    public long getVersion() {
        return version.get();
    }

    public ReadOnlyLongProperty versionProperty() {
        return version;
    }
}
