/*
 * Groups CasTypeCollection instances by year, keyed by the year's string form. The year overloads
 * create the collection for a year on first use and return that same instance afterwards. getYear
 * only reads, logging a warning and returning null for an unknown key. oneYear returns an
 * arbitrary collection, or null when none exists.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasTypeReferencial<T extends GeneralCasType> implements
        Vision360GroovyObject {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(CasTypeReferencial.class);

    private final HashMap<String, CasTypeCollection<T>> referential = new HashMap<>();

    /**
     * The key is Objects.toString of the Number, so an Integer 2020 maps to "2020" but a Double
     * 2020.0 maps to "2020.0", a separate collection.
     */
    public CasTypeCollection<T> year(final Number year) {
        return referential.computeIfAbsent(Objects.toString(year),
                y -> new CasTypeCollection<>());
    }

    public CasTypeCollection<T> year(final int year) {
        return referential.computeIfAbsent(Objects.toString(year),
                y -> new CasTypeCollection<>());
    }

    public CasTypeCollection<T> getYear(final String _year) {
        final CasTypeCollection<T> result = referential.get(_year);
        if (result == null) {
            LOGGER.warn("Unknown year in referentials {}, only known {}",
                    _year, StringUtils.join(referential.keySet()));
        }
        return result;
    }

    /**
     * For unique input bundle only!
     * 
     * @return the only year in the referential
     */
    public CasTypeCollection<T> oneYear() {
        return referential.values().stream().findAny().orElse(null);
    }

}
