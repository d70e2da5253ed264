package kotlin.x;

/**
 * Each method returns the result of a same-named static method called with the same arguments,
 * adding no checks, so null and range handling is whatever the target does.
 */
public final class f extends k {
    public static <T> e_2<T> b(kotlin.u.c.a_2<? extends T> seedSupplier, kotlin.u.c.l<? super T, ? extends T> nextFunction) {
        // Unlike the other methods here, this one forwards to i rather than k.
        return i.b(seedSupplier, nextFunction);
    }

    public static <T> Iterable<T> c(e_2<? extends T> source) {
        return k.c(source);
    }

    public static <T> e_2<T> d(e_2<? extends T> source, kotlin.u.c.l<? super T, Boolean> predicate) {
        return k.d(source, predicate);
    }

    public static String i(e_2 source, CharSequence firstText, CharSequence secondText, CharSequence thirdText, int count,
            CharSequence fourthText, kotlin.u.c.l function, int flags, Object extra) {
        return k.i(source, firstText, secondText, thirdText, count, fourthText, function, flags, extra);
    }

    public static <T, R> e_2<R> j(e_2<? extends T> source, kotlin.u.c.l<? super T, ? extends R> transform) {
        return k.j(source, transform);
    }

    public static <T, R> e_2<R> k(e_2<? extends T> source, kotlin.u.c.l<? super T, ? extends R> transform) {
        return k.k(source, transform);
    }

    public static <T> e_2<T> l(e_2<? extends T> source, int count) {
        return k.l(source, count);
    }
}
