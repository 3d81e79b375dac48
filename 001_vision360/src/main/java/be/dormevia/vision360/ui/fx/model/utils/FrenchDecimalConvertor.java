package be.dormevia.vision360.ui.fx.model.utils;

import java.math.BigDecimal;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * BigDecimal convertor that works with French local.
 * This local uses "," instead of ".".
 * Furthermore, a lone "-" is read as zero.
 *
 */
public class FrenchDecimalConvertor extends StringConverter<BigDecimal> {

    @Override
    public BigDecimal fromString(String value) {
        // Null or blank input gives null rather than zero.
        if (value != null && !StringUtils.isBlank(value)) {
            value = value.trim();
            // A lone "-" is accepted as zero so that typing a negative number can begin.
            if (value.equals("-")) {
                return BigDecimal.ZERO;
            } else {
                try {
                    // "12,5" becomes 12.5. Input that already uses "." is accepted unchanged.
                    return new BigDecimal(value.replace(",", "."));
                } catch (NumberFormatException nfe) {
                    // Bad input is rethrown unchecked, with the original exception kept as its
                    // cause.
                    throw new RuntimeException("Not a valid BigDecimal value : " + value, nfe);
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public String toString(BigDecimal value) {
        if (value == null) {
            return "";
        }
        // toPlainString avoids exponent notation, so 1E+3 prints as "1000", not "1E+3".
        return value.toPlainString().replace(".", ",");
    }

    /**
     * Format number while returning an empty string for null value.
     *
     * @param value object to format
     * @return formatted value
     */
    public String formatNumbersOnly(Object value) {
        if (value == null) {
            return "";
        }
        else if(value instanceof BigDecimal) {
            return toString((BigDecimal) value);
        }
        else {
            return value.toString();
        }
    }
}
