/*
 * Holds one reference data choice for display. It is either copied from the entity, including its
 * id and uuid, or built from a display name alone, in which case name is null and position starts
 * at 0.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.ReferenceData;

public class ReferenceDataFx extends RootFx {

    private final String name;
    private final String displayName;
    private int position;

    public ReferenceDataFx(ReferenceData referenceData) {
        super(referenceData.getId(), referenceData.getUuid());
        this.name = referenceData.getName();
        this.displayName = referenceData.getDisplayName();
        this.position = referenceData.getPosition();
    }

    public ReferenceDataFx(String displayName) {
        this.displayName = displayName;
        this.name = null;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Position is the only field that can change after construction.
     */
    public void setPosition(int position) {
        this.position = position;
    }

}
