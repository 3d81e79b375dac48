package be.dormevia.vision360.ui.fx.model.form;

/**
 * Interface that autorise to set on which row of the multi-valued question the response must be checked
 */
public interface RowAwareResponse {
    /**
     * Selects the row of the multi-valued question that the response is checked against.
     */
    void setRow(int row);
}
