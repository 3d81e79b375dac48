/*
 * Formats a LocalDate as long-style French text through one formatter, which is built once in the
 * static block and shared by every call.
 */
package be.dormevia.vision360.ui.fx.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * Utility class that proposes date related static methods.
 */
public class DateUtils {

    /**
     * DateTimeFormatter is immutable, so a single shared instance serves all calls.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER_FRENCH;

    static {
        DATE_TIME_FORMATTER_FRENCH = DateTimeFormatter
                .ofLocalizedDate(FormatStyle.LONG)
        .withLocale(Locale.FRANCE);
    }

    public static String getDateInFrench(LocalDate date) {
        return date.format(DATE_TIME_FORMATTER_FRENCH);
    }
}
