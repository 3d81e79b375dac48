/*
 * Holds ten BigDecimal values for a chart: one observed and one evaluated value for each of five
 * axes, strategic, technic, economic, social and env. Each value has a getter and two French-named
 * setters, one taking BigDecimal and one taking double. The double form goes through
 * BigDecimal.valueOf, so 0.1 is stored as exactly 0.1. Unset values stay null.
 */
package be.dormevia.vision360.ui.fx.model.groovy.chart;

import be.dormevia.vision360.ui.fx.model.groovy.Vision360GroovyObject;

import java.math.BigDecimal;

public class Vision360GraphiqueRadar extends Vision360Chart implements
        Vision360GroovyObject {

    /**
     * Observed values; each stays null until its valeur...Observee setter runs.
     */
    private BigDecimal strategicObserved;

    private BigDecimal technicObserved;

    private BigDecimal economicObserved;

    private BigDecimal socialObserved;

    private BigDecimal envObserved;

    /**
     * Evaluated values, filled by the valeur...Evaluee setters and likewise null until set.
     */
    private BigDecimal strategicEvaluated;

    private BigDecimal technicEvaluated;

    private BigDecimal economicEvaluated;

    private BigDecimal socialEvaluated;

    private BigDecimal envEvaluated;

    public BigDecimal getStrategicObserved() {
        return strategicObserved;
    }

    public void valeurStrategiqueObservee(
            final BigDecimal strategicObserved) {
        this.strategicObserved = strategicObserved;
    }

    /**
     * valueOf uses the double's shortest decimal text, so 3.0 becomes 3.0 with scale 1, which
     * equals() treats as different from 3 while compareTo treats it as equal.
     */
    public void valeurStrategiqueObservee(final double strategicObserved) {
        this.strategicObserved = BigDecimal.valueOf(strategicObserved);
    }

    public BigDecimal getTechnicObserved() {
        return technicObserved;
    }

    public void valeurTechniqueObservee(final BigDecimal technicObserved) {
        this.technicObserved = technicObserved;
    }

    /**
     * A NaN or infinite double makes BigDecimal.valueOf throw NumberFormatException, and the field
     * keeps its old value.
     */
    public void valeurTechniqueObservee(final double technicObserved) {
        this.technicObserved = BigDecimal.valueOf(technicObserved);
    }

    public BigDecimal getEconomicObserved() {
        return economicObserved;
    }

    public void valeurEconomiqueObservee(
            final BigDecimal economicObserved) {
        this.economicObserved = economicObserved;
    }

    public void valeurEconomiqueObservee(final double economicObserved) {
        this.economicObserved = BigDecimal.valueOf(economicObserved);
    }

    public BigDecimal getSocialObserved() {
        return socialObserved;
    }

    public void valeurSocialeObservee(final BigDecimal socialObserved) {
        this.socialObserved = socialObserved;
    }

    public void valeurSocialeObservee(final double socialObserved) {
        this.socialObserved = BigDecimal.valueOf(socialObserved);
    }

    public BigDecimal getEnvObserved() {
        return envObserved;
    }

    public void valeurEnvironnementaleObservee(
            final BigDecimal envObserved) {
        this.envObserved = envObserved;
    }

    public void valeurEnvironnementaleObservee(final double envObserved) {
        this.envObserved = BigDecimal.valueOf(envObserved);
    }

    public BigDecimal getStrategicEvaluated() {
        return strategicEvaluated;
    }

    public void valeurStrategiqueEvaluee(
            final BigDecimal strategicEvaluated) {
        this.strategicEvaluated = strategicEvaluated;
    }

    /**
     * Same conversion as the observed setters: 2.5 is stored as 2.5 with scale 1.
     */
    public void valeurStrategiqueEvaluee(final double strategicEvaluated) {
        this.strategicEvaluated = BigDecimal.valueOf(strategicEvaluated);
    }

    public BigDecimal getTechnicEvaluated() {
        return technicEvaluated;
    }

    public void valeurTechniqueEvaluee(
            final BigDecimal technicEvaluated) {
        this.technicEvaluated = technicEvaluated;
    }

    public void valeurTechniqueEvaluee(final double technicEvaluated) {
        this.technicEvaluated = BigDecimal.valueOf(technicEvaluated);
    }

    public BigDecimal getEconomicEvaluated() {
        return economicEvaluated;
    }

    public void valeurEconomiqueEvaluee(
            final BigDecimal economicEvaluated) {
        this.economicEvaluated = economicEvaluated;
    }

    public void valeurEconomiqueEvaluee(final double economicEvaluated) {
        this.economicEvaluated = BigDecimal.valueOf(economicEvaluated);
    }

    public BigDecimal getSocialEvaluated() {
        return socialEvaluated;
    }

    public void valeurSocialeEvaluee(final BigDecimal socialEvaluated) {
        this.socialEvaluated = socialEvaluated;
    }

    public void valeurSocialeEvaluee(final double socialEvaluated) {
        this.socialEvaluated = BigDecimal.valueOf(socialEvaluated);
    }

    public BigDecimal getEnvEvaluated() {
        return envEvaluated;
    }

    public void valeurEnvironnementaleEvaluee(
            final BigDecimal envEvaluated) {
        this.envEvaluated = envEvaluated;
    }

    /**
     * Like every double setter in this class, this replaces any BigDecimal set before, with no
     * merging.
     */
    public void valeurEnvironnementaleEvaluee(final double envEvaluated) {
        this.envEvaluated = BigDecimal.valueOf(envEvaluated);
    }

}
