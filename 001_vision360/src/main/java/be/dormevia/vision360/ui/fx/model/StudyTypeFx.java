/*
 * Wraps a study type for the UI with an identifier, a report hash, an observable catalog version
 * and a Groovy runtime context created from that version. Equality extends RootFx's own comparison
 * with the identifier and the current version.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.StudyType;
import be.dormevia.vision360.ui.fx.model.utils.GroovyFxRuntimeContext;

import java.util.Objects;

import javafx.beans.property.SimpleLongProperty;

public class StudyTypeFx extends RootFx {
    private final String identifier;
    private SimpleLongProperty version;
    private final String reportHash;
    private final GroovyFxRuntimeContext groovyRuntimeContext;

    public StudyTypeFx(StudyType studyType) {
        super(studyType.getId(), studyType.getUuid());
        this.reportHash = studyType.getReportHash();
        this.identifier = studyType.getIdentifier();
        // The version starts as the catalog version and can change through setVersion. The runtime
        // context built below keeps the version it was created with.
        this.version = new SimpleLongProperty(studyType.getCatalogVersion().getVersion());
        this.groovyRuntimeContext = new GroovyFxRuntimeContext(studyType.getCatalogVersion().getVersion());
    }

    public String getIdentifier() {
        return identifier;
    }

    public SimpleLongProperty versionProperty() {
        return version;
    }

    public long getVersion() {
        return version.get();
    }

    public void setVersion(long version) {
        this.version.setValue(version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StudyTypeFx that = (StudyTypeFx) o;
        // Both versions are boxed to Long for the comparison. Two wrappers of the same type that
        // differ only in version are not equal.
        return Objects.equals(getIdentifier(), that.getIdentifier()) && Objects.equals(getVersion(), that.getVersion());
    }

    @Override
    public int hashCode() {
        // The hash includes the mutable version, so an instance's version should not change while
        // it sits in a hash-based collection.
        return Objects.hash(super.hashCode(), getIdentifier(), getVersion());
    }
    public String getReportHash() {
        return reportHash;
    }

    public GroovyFxRuntimeContext getGroovyRuntimeContext() {
        return groovyRuntimeContext;
    }
}
