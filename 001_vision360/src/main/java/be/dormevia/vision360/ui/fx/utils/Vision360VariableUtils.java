package be.dormevia.vision360.ui.fx.utils;

import com.google.common.base.CharMatcher;

/**
 * Variable names are used as Groovy identifiers and as report keys.
 */
public final class Vision360VariableUtils {

    /**
     * The characters allowed in a variable name: ASCII letters, digits and underscore.
     */
    public static final CharMatcher NAME_MATCHER = CharMatcher.inRange('a', 'z')
            .or(CharMatcher.inRange('A', 'Z'))
            .or(CharMatcher.inRange('0', '9'))
            .or(CharMatcher.is('_'))
            .precomputed();

    private Vision360VariableUtils() {
    }
}
