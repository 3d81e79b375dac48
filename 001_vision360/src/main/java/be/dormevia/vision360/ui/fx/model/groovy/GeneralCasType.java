/*
 * Base for named types reachable from Groovy: holds the name that CasTypeCollection.add uses as
 * its key and a preference score, while subclasses decide how the description is stored.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import java.math.BigDecimal;

public abstract class GeneralCasType implements Vision360GroovyObject {

    private String nom;

    private BigDecimal preferenceScore;

    public String getNom() {
        return nom;
    }

    public void setNom(final String name) {
        this.nom = name;
    }

    public abstract String getDescription();

    public abstract void setDescription(final String description);

    public BigDecimal getPreferenceScore() {
        return preferenceScore;
    }

    public void setPreferenceScore(final BigDecimal preferenceScore) {
        this.preferenceScore = preferenceScore;
    }

}
