/*
 * Serves as the base class for Groovy formula scripts, giving them a current row and helper
 * functions. The aggregates min, max, average and sum accept single values, arrays and varargs
 * mixes, flatten them through toStream into one BigDecimal stream and skip nulls, so callers never
 * pre-clean inputs. The static nullSafe helpers give arithmetic where a null operand either
 * propagates as null (multiply, divide) or counts as zero (add, minus), and where adding a String
 * switches to concatenation.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import be.dormevia.vision360.ui.fx.model.groovy.Scoring;

import groovy.lang.Closure;
import groovy.lang.DelegatesTo;
import groovy.lang.Script;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VisionGroovyScriptBase extends Script {
    private static final Logger LOGGER = LoggerFactory.getLogger(VisionGroovyScriptBase.class);


    /**
     * Null until setRow is called; setRow converts the int index to BigDecimal so scripts can use
     * it in decimal arithmetic.
     */
    protected BigDecimal row = null;

    public void setRow(int row) {
        this.row = BigDecimal.valueOf(row);
    }

    public BigDecimal getRow() {
        return row;
    }

    /**
     * With no arguments min returns null, matching the empty-stream case of min(Stream).
     */
    public BigDecimal min() {
        return null;
    }

    public BigDecimal min(BigDecimal v1, Object... values) {
        return min(flatStream(v1, values));
    }

    public BigDecimal min(BigDecimal[] v1, Object... values) {
        return min(flatStream(v1, values));
    }

    public BigDecimal min(Stream<BigDecimal> stream) {
        // Nulls are skipped, as in sum and average. An empty input yields null.
        return stream.filter(bd -> bd != null).<BigDecimal>min(Comparator.naturalOrder()).orElse(null);
    }



    public BigDecimal max() {
        return null;
    }

    public BigDecimal max(BigDecimal v1, Object... values) {
        return max(flatStream(v1, values));
    }


    public BigDecimal max(BigDecimal[] v1, Object... values) {
        return max(flatStream(v1, values));
    }

    public BigDecimal max(Stream<BigDecimal> stream) {
        return stream.filter(bd -> bd != null).max(Comparator.naturalOrder()).orElse(null);
    }

    public BigDecimal average() {
        return null;
    }

    public BigDecimal average(BigDecimal v1, Object... values) {
        return average(flatStream(v1, values));
    }


    public BigDecimal average(BigDecimal[] v1, Object... values) {
        return average(flatStream(v1, values));
    }

    /**
     * Maps each non-null value to a (sum, count) pair, adds pairs pairwise, then divides with
     * scale 4 HALF_DOWN; for 1, 2, 2 this gives 5/3 = 1.6667. No non-null values give null.
     */
    public BigDecimal average(Stream<BigDecimal> stream) {
        return stream.filter(bd -> bd != null)
                .map(bd -> new BigDecimal[] {bd, BigDecimal.ONE})
                .reduce((a, b) -> new BigDecimal[]{a[0].add(b[0]), a[1].add(BigDecimal.ONE)})
                .map(t -> t[0].divide(t[1], 4, RoundingMode.HALF_DOWN))
                .orElse(null);
    }

    /**
     * Unlike min, max and average, an empty sum is zero rather than null, so totals over empty
     * input stay usable in further arithmetic.
     */
    public BigDecimal sum() {
        return BigDecimal.ZERO;
    }

    public BigDecimal sum(BigDecimal v1, Object... values) {
        return sum(flatStream(v1, values));
    }


    public BigDecimal sum(BigDecimal[] v1, Object... values) {
        return sum(flatStream(v1, values));
    }

    public BigDecimal sum(Collection<BigDecimal> values) {
        return sum(values.stream());
    }


    public BigDecimal sum(Stream<BigDecimal> stream) {
        return stream.filter(bd -> bd != null).<BigDecimal>reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
    }

    /**
     * Builds a Scoring from the closure; the annotation tells Groovy that the closure body
     * resolves names against the Scoring delegate only.
     */
    public Scoring scoring(
            @DelegatesTo(strategy = Closure.DELEGATE_ONLY, value = Scoring.class) Closure closure) {
        return new Scoring(closure);
    }



    /**
     * The first argument is kept even when null; the aggregate methods drop nulls afterwards.
     */
    private Stream<BigDecimal> flatStream(BigDecimal v1, Object[] values) {
        return Stream.concat(Stream.of(v1), Arrays.stream(values).flatMap(this::toStream));
    }

    private Stream<BigDecimal> flatStream(BigDecimal[] v1, Object[] values) {
        // A null array, such as a null first argument, adds nothing.
        return Stream.concat(toStream(v1), Arrays.stream(values).flatMap(this::toStream));
    }

    /**
     * Integers and Longs are converted to BigDecimal and a BigDecimal array is expanded one level;
     * any other type, such as a Double, is logged and contributes nothing.
     */
    private Stream<BigDecimal> toStream(Object o) {
        if (o instanceof BigDecimal) {
            return Stream.of((BigDecimal)o);
        } else if (o instanceof Integer) {
            return Stream.of(BigDecimal.valueOf((Integer)o));
        } else if (o instanceof Long) {
            return Stream.of(BigDecimal.valueOf((Long)o));
        } else if (o instanceof BigDecimal[]) {
            return Arrays.stream((BigDecimal[])o);
        }
        else if (o == null) {
            return Stream.empty();
        } else {
            LOGGER.warn("{} is can not be aggregated.  It should be a BigDecimal", o);
            return Stream.empty();
        }
    }

    /**
     * A null on either side yields null instead of zero.
     */
    public static BigDecimal nullSafeMultiply(BigDecimal left, BigDecimal right) {
        return (left == null || right == null) ? null : left.multiply(right);
    }

    public static BigDecimal nullSafeDivide(BigDecimal left, BigDecimal right) {
        // A null operand or a zero divisor (whatever its scale, 0.00 too) yields null. Otherwise the
        // quotient has scale 4, for example 10/3 = 3.3333.
        return (left == null || right == null || right.signum() == 0) ? null : left.divide(right, 4,
                RoundingMode.HALF_DOWN);
    }

    /**
     * A String on the left turns the addition into concatenation with the right value's text;
     * otherwise the left is cast to BigDecimal and added numerically.
     */
    public static Object nullSafeAdd(Object left, BigDecimal right) {
        if (left instanceof String) {
            return nullSafeAdd((String) left, right == null ? null : right.toString());
        }
        return nullSafeAdd((BigDecimal) left, right);
    }

    public static Object nullSafeAdd(BigDecimal left, Object right) {
        if (right instanceof String) {
            return nullSafeAdd(left == null ? null : left.toString(), (String) right);
        }
        return nullSafeAdd(left, (BigDecimal) right);
    }

    /**
     * Nulls count as zero, so null + 5 gives 5, whereas nullSafeMultiply returns null for a null
     * operand.
     */
    public static BigDecimal nullSafeAdd(BigDecimal left, BigDecimal right) {
        left = Objects.requireNonNullElse(left, BigDecimal.ZERO);
        right = Objects.requireNonNullElse(right, BigDecimal.ZERO);
        return left.add(right);
    }

    public static BigDecimal[]  nullSafeAdd(BigDecimal[] left, BigDecimal[] right) {
        return (BigDecimal[]) nullSafeAdd((Object[])left, (Object[])right);
    }
    public static String[] nullSafeAdd(String[] left, String[] right) {
        return (String[]) nullSafeAdd((Object[])left, (Object[])right);
    }

    /**
     * Concatenates left then right. The result keeps the component type when both arrays have the
     * same class, otherwise it is an Object array; BigDecimal[2] plus String[1] gives Object[3].
     */
    public static Object[]  nullSafeAdd(Object[] left, Object[] right) {
        if (left == null && right == null) {
            return null;
        }

        // A null array is replaced by an empty one of the other array's component type
        Object[] finalRight = right;
        Object[] finalLeft = left;
        left = Objects.requireNonNullElseGet(left, () -> (Object[]) Array.newInstance(finalRight.getClass().getComponentType(), 0));
        right = Objects.requireNonNullElseGet(right, () -> (Object[]) Array.newInstance(finalLeft.getClass().getComponentType(), 0));


        Object[] result = (Object[]) Array.newInstance(left.getClass() == right.getClass() ?
                left.getClass().getComponentType():
                Object.class, left.length + right.length);
        System.arraycopy(left, 0, result, 0,left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }


    /**
     * Null on either side prints as a question mark, so null + 5 gives the text ?5.
     */
    public static String nullSafeAdd(String left, Object right) {
        if (left == null ) {
            left = "?";
        }
        if (right == null ) {
            right = "?";
        }
        return left+right;
    }

    /**
     * As in addition, a null operand is taken as zero: null - 3 gives -3.
     */
    public static BigDecimal nullSafeMinus(BigDecimal left, BigDecimal right) {
        left = Objects.requireNonNullElse(left, BigDecimal.ZERO);
        right = Objects.requireNonNullElse(right, BigDecimal.ZERO);
        return left.subtract(right);
    }
}
