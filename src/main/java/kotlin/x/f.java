package kotlin.x;

/**
 * Each method returns the result of its kotlin.sequences function called with the same arguments,
 * adding no checks, so null and range handling is whatever the target does.
 */
public final class f {
    public static <T> kotlin.sequences.Sequence<T> b(kotlin.jvm.functions.Function0<? extends T> seedSupplier, kotlin.jvm.functions.Function1<? super T, ? extends T> nextFunction) {
        return kotlin.sequences.SequencesKt.generateSequence(seedSupplier, nextFunction);
    }

    public static <T> Iterable<T> c(kotlin.sequences.Sequence<? extends T> source) {
        return kotlin.sequences.SequencesKt.asIterable(source);
    }

    public static <T> kotlin.sequences.Sequence<T> d(kotlin.sequences.Sequence<? extends T> source, kotlin.jvm.functions.Function1<? super T, Boolean> predicate) {
        return kotlin.sequences.SequencesKt.filter(source, predicate);
    }

    public static String i(kotlin.sequences.Sequence source, CharSequence firstText, CharSequence secondText, CharSequence thirdText, int count,
            CharSequence fourthText, kotlin.jvm.functions.Function1 function, int flags, Object extra) {
        // joinToString with its defaults for the arguments whose bit is set in flags.
        return kotlin.sequences.SequencesKt.joinToString(source, (flags & 1) != 0 ? ", " : firstText, (flags & 2) != 0 ? "" : secondText,
                (flags & 4) != 0 ? "" : thirdText, (flags & 8) != 0 ? -1 : count,
                (flags & 16) != 0 ? "..." : fourthText, (flags & 32) != 0 ? null : function);
    }

    public static <T, R> kotlin.sequences.Sequence<R> j(kotlin.sequences.Sequence<? extends T> source, kotlin.jvm.functions.Function1<? super T, ? extends R> transform) {
        return kotlin.sequences.SequencesKt.map(source, transform);
    }

    public static <T, R> kotlin.sequences.Sequence<R> k(kotlin.sequences.Sequence<? extends T> source, kotlin.jvm.functions.Function1<? super T, ? extends R> transform) {
        return kotlin.sequences.SequencesKt.mapNotNull(source, transform);
    }

    public static <T> kotlin.sequences.Sequence<T> l(kotlin.sequences.Sequence<? extends T> source, int count) {
        return kotlin.sequences.SequencesKt.take(source, count);
    }
}
