/*
 * Holds a read-only snapshot of a reference data set for the UI: its display name and element
 * count are fixed when it is built, while its position can be changed afterwards.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.ReferenceDataSet;

import org.apache.commons.collections4.CollectionUtils;

public class ReferenceDataSetFx extends RootFx {
    private final String displayName;
    private final int numberOfElements;
    private int position;


    public ReferenceDataSetFx(ReferenceDataSet referenceDataSet) {
        super(referenceDataSet.getId(), referenceDataSet.getUuid());
        this.displayName = referenceDataSet.getDisplayName();
        // A null reference data collection counts as zero elements. The count is taken once and
        // does not follow later changes to the entity's collection.
        this.numberOfElements = CollectionUtils.emptyIfNull(referenceDataSet.getReferenceData()).size();
        // A null position becomes 0.
        this.position = referenceDataSet.getPosition() != null ? referenceDataSet.getPosition().intValue() : 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getNumberOfElements() {
        return numberOfElements;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
