/*
 * Shared loop behind every mapper's collection method, keeping the iteration order of the source.
 */
package be.dormevia.vision360.commons.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import org.apache.commons.collections4.IterableUtils;

public final class MapperHelpers {
    private MapperHelpers() {}

    /**
     * A null iterable yields an empty list. Null elements are still handed to the converter, and
     * each mapper here turns them into null entries.
     */
    public static <D, E> Collection<D> toDtos(Iterable<E> entites, Function<E, D> toDto) {
        var result = new ArrayList<D>();
        for (var entity : IterableUtils.emptyIfNull(entites)) {
            result.add(toDto.apply(entity));
        }
        return result;
    }
}
