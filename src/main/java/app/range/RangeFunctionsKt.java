package app.range;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Thin named wrappers. Each method forwards its arguments unchanged to Kotlin's ranges and
 * returns that result.
 */
public abstract class RangeFunctionsKt {
    public static int maxOf(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static long maxOfLong(long a, long b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static int minOf(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    /**
     * Arguments are passed in the same order, from then to.
     */
    public static IntProgression intDownTo(int from, int to) {
        return RangesKt.downTo(from, to);
    }

    public static IntProgression withStep(IntProgression progression, int step) {
        return RangesKt.step(progression, step);
    }

    public static IntProgression intRangeTo(int from, int to) {
        return new IntRange(from, to);
    }

    /**
     * Forwards to coerceIn with value, minimum and maximum in that order.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }
}
