package be.dormevia.vision360.ui.fx.utils;

/**
 * A combo box item: the text shown, and the value it stands for.
 */
public class ComboBoxLabel<T> {

    private final String text;

    private final T value;

    public ComboBoxLabel(String text, T value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }

    /**
     * The combo boxes have no converter, so their cells show this.
     */
    @Override
    public String toString() {
        return text;
    }
}
