package app.range;

/**
 * Thin named wrappers. Each method forwards its arguments unchanged to RangeFunctionsBase and
 * returns that result.
 */
public abstract class RangeFunctionsKt extends RangeFunctionsBase {
    public static int maxOf(int a, int b) {
        return RangeFunctionsBase.max(a, b);
    }

    public static long maxOfLong(long a, long b) {
        return RangeFunctionsBase.maxLong(a, b);
    }

    public static int minOf(int a, int b) {
        return RangeFunctionsBase.min(a, b);
    }

    /**
     * Arguments are passed in the same order, from then to.
     */
    public static Range intDownTo(int from, int to) {
        return RangeFunctionsBase.downTo(from, to);
    }

    public static Progression withStep(Progression progression, int step) {
        return RangeFunctionsBase.step(progression, step);
    }

    public static Progression intRangeTo(int from, int to) {
        return RangeFunctionsBase.rangeTo(from, to);
    }

    /**
     * Forwards to clamp with value, minimum and maximum in that order.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        return RangeFunctionsBase.clamp(value, minimum, maximum);
    }
}
