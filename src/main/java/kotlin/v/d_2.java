package kotlin.v;

/**
 * Each method passes its arguments unchanged to its kotlin.ranges function.
 */
public final class d_2 {
    public static int a(int first, int second) {
        return kotlin.ranges.RangesKt.coerceAtLeast(first, second);
    }

    public static int b(int first, int second) {
        return kotlin.ranges.RangesKt.coerceAtMost(first, second);
    }

    public static int c(int first, int second, int third) {
        return kotlin.ranges.RangesKt.coerceIn(first, second, third);
    }

    public static kotlin.ranges.IntProgression d(int first, int second) {
        return kotlin.ranges.RangesKt.downTo(first, second);
    }

    public static kotlin.ranges.IntRange e(int first, int second) {
        return kotlin.ranges.RangesKt.until(first, second);
    }
}
