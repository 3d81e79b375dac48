/*
 * Builds an Ikonli FontIcon from an icon literal and a size, always filled with the application's
 * dark grey color.
 */
package be.dormevia.vision360.ui.fx.utils;

import be.dormevia.vision360.ui.fx.enumeration.Vision360FxColor;

import org.kordamp.ikonli.javafx.FontIcon;

public class FontIconUtils {
    public static FontIcon createFontIcon(String glyphName, int size) {
        FontIcon result = new FontIcon();
        result.setIconLiteral(glyphName);
        result.setFill(Vision360FxColor.DARK_GREY.getColor());
        result.setIconSize(size);
        return result;
    }
}
