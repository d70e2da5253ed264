package kotlin.y;

import java.io.IOException;
import java.util.List;

/**
 * Each method hands its arguments unchanged to the same-named static method of u, w, l, s or t and
 * returns that result. No argument is checked, converted or reordered here, so every rule about
 * empty text, negative indices or null values comes from the target method.
 */
public final class k extends w {
    public static List H(CharSequence text, char[] chars, boolean flag, int number, int flags, Object extra) {
        return u.H(text, chars, flag, number, flags, extra);
    }

    public static String L(String text, kotlin.v.c_2 range) {
        return u.L(text, range);
    }

    public static String N(String text, char character, String other, int flags, Object extra) {
        return u.N(text, character, other, flags, extra);
    }

    public static CharSequence O(CharSequence text) {
        return u.O(text);
    }

    public static List<String> P(CharSequence text, int size) {
        return w.P(text, size);
    }

    public static <R> List<R> Q(CharSequence text, int size, kotlin.u.c.l<? super CharSequence, ? extends R> transform) {
        return w.Q(text, size, transform);
    }

    public static char R(CharSequence text) {
        return w.R(text);
    }

    public static Character S(CharSequence text) {
        return w.S(text);
    }

    /**
     * IOException is declared because the append methods of Appendable may throw it; it reaches
     * the caller unchanged.
     */
    public static <T> void a(Appendable appendable, T element, kotlin.u.c.l<? super T, ? extends CharSequence> transform)
            throws IOException {
        l.a(appendable, element, transform);
    }

    public static Integer b(String text) {
        return s.b(text);
    }

    public static boolean e(String text, String other, boolean flag, int flags, Object extra) {
        return t.e(text, other, flag, flags, extra);
    }

    public static boolean f(String text, String other, boolean flag) {
        return t.f(text, other, flag);
    }

    public static String i(String text, String oldText, String newText, boolean flag, int flags, Object extra) {
        return t.i(text, oldText, newText, flag, flags, extra);
    }

    public static boolean k(String text, String other, boolean flag, int flags, Object extra) {
        return t.k(text, other, flag, flags, extra);
    }

    public static int n(CharSequence text) {
        return u.n(text);
    }

    public static int s(CharSequence text, char character, int index, boolean flag, int flags, Object extra) {
        return u.s(text, character, index, flag, flags, extra);
    }

    public static int t(CharSequence text, String other, int index, boolean flag, int flags, Object extra) {
        return u.t(text, other, index, flag, flags, extra);
    }
}
