/*
 * Converts between a CustomStyle value object and a JavaFX inline CSS string, in both directions.
 * getCssFromStyle writes one declaration per set field, while getStyleFromCss reads such a string
 * back into a CustomStyle, starting from its defaults. Both directions share the key constants,
 * and colors pass through colorToRgb and rgbToColor. The font weight is carried in the font-family
 * declaration as a quoted name.
 */
package be.dormevia.vision360.ui.fx.utils;

import be.dormevia.vision360.commons.enumeration.FontWeight;

import java.io.StringReader;
import java.util.Properties;

import javafx.scene.paint.Color;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class CustomStyleUtils {

    public static final Integer[] ALLOWED_TEXT_SIZES = new Integer[]{12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final Integer[] ALLOWED_BORDER_WIDTHS = new Integer[]{0, 1, 2, 4};
    private static final String BACKGROUND_COLOR_KEY = "-fx-background-color";
    private static final String BORDER_COLOR_KEY = "-fx-border-color";
    private static final String BORDER_WIDTH_KEY = "-fx-border-width";
    private static final String FONT_FAMILY_KEY = "-fx-font-family";
    private static final String FONT_SIZE_KEY = "-fx-font-size";
    private static final String PADDING_KEY = "-fx-padding";
    private static final String TEXT_COLOR_KEY = "-fx-fill";

    /**
     * Color components range from 0 to 1, so each is scaled to 0..255 and rounded, e.g. 0.5 gives
     * 127.5, which rounds to 128; alpha is dropped.
     */
    public static String colorToRgb(Color color) {
        Long red = Math.round(color.getRed() * 255);
        Long green = Math.round(color.getGreen() * 255);
        Long blue = Math.round(color.getBlue() * 255);
        return String.format("rgb(%d,%d,%d)", red, green, blue);
    }

    public static String getCssFromStyle(CustomStyle customStyle) {
        String style = "";

        if (customStyle.fontWeight != null) {
            // The quotes written here are stripped again when parsing the font family.
            style += FONT_FAMILY_KEY + ":\"" + customStyle.fontWeight.getValue() + "\";";
        }

        if (customStyle.textColor != null) {
            style += TEXT_COLOR_KEY + ":" + colorToRgb(customStyle.textColor) + ";";
        }

        if (customStyle.fontSize != null) {
            style += FONT_SIZE_KEY + ":" + customStyle.fontSize + "px;";
        }

        // The border color is written only together with a positive width, so a zero width emits
        // neither declaration.
        if (customStyle.borderWidth > 0) {
            style += BORDER_WIDTH_KEY + ":" + customStyle.borderWidth + "px;";
            style += BORDER_COLOR_KEY + ":" + colorToRgb(customStyle.borderColor) + ";";
        }

        if (customStyle.backgroundColor != null) {
            style += BACKGROUND_COLOR_KEY + ":" + colorToRgb(customStyle.backgroundColor) + ";";
        }

        // Padding is added whenever a border or background is present; it is last and has no
        // trailing semicolon, and it is never read back by getStyleFromCss.
        if (customStyle.borderWidth > 0 || customStyle.backgroundColor != null) {
            style += PADDING_KEY + ":0 8px";
        }

        return style;
    }

    public static CustomStyle getStyleFromCss(String cssStyle) {

        // Keys that are missing from the CSS keep the defaults set by CustomStyle's initializer.
        CustomStyle customStyle = new CustomStyle();

        if (cssStyle == null) {
            return customStyle;
        }

        try {
            Properties style = new Properties();
            // Rewrites the CSS into Properties syntax, e.g. "-fx-font-size:16px;" becomes the line
            // "-fx-font-size=16px", with the key and value split at the "=".
            style.load(new StringReader(cssStyle
                    .replaceAll(":", "=")
                    .replaceAll(";", "\n")));

            if (style.containsKey(BACKGROUND_COLOR_KEY)) {
                customStyle.backgroundColor = rgbToColor(style.getProperty(BACKGROUND_COLOR_KEY));
            }
            if (style.containsKey(BORDER_COLOR_KEY)) {
                customStyle.borderColor = rgbToColor(style.getProperty(BORDER_COLOR_KEY));
            }
            if (style.containsKey(BORDER_WIDTH_KEY)) {
                // The "px" unit is removed before parsing, so "2px" yields 2.
                customStyle.borderWidth = Integer.parseInt(style.getProperty(BORDER_WIDTH_KEY).replace("px", ""));
            }
            if (style.containsKey(FONT_FAMILY_KEY)) {
                customStyle.fontWeight = FontWeight.fromValue(style.getProperty(FONT_FAMILY_KEY).replaceAll("\"", ""));
            }
            if (style.containsKey(FONT_SIZE_KEY)) {
                customStyle.fontSize = Integer.parseInt(style.getProperty(FONT_SIZE_KEY).replace("px", ""));
            }
            if (style.containsKey(TEXT_COLOR_KEY)) {
                customStyle.textColor = rgbToColor(style.getProperty(TEXT_COLOR_KEY));
            }

        } catch (Exception e) {
            // Any failure is only reported, and the fields assigned before it keep their parsed
            // values.
            System.err.println("Couldn't load custom style from CSS");
        }

        return customStyle;
    }


    /**
     * Color.web accepts the rgb(...) form written by colorToRgb as well as other web color
     * notations.
     */
    public static Color rgbToColor(String rgbColor) {
        return Color.web(rgbColor);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CustomStyle {
        private Color backgroundColor;
        private Color borderColor;
        private Integer borderWidth;
        private Integer fontSize;
        private FontWeight fontWeight;
        private Color textColor;

        {
            // The instance initializer runs before either constructor body, so the no-args
            // constructor yields these defaults and the all-args constructor overwrites them.
            backgroundColor = Color.WHITE;
            borderColor = Color.WHITE;
            borderWidth = 0;
            fontSize = 16;
            fontWeight = FontWeight.SEMI_BOLD;
            textColor = Color.web("#0D47A1");
        }
    }
}
