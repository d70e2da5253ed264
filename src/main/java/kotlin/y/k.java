package kotlin.y;

import java.io.IOException;
import java.util.List;

/**
 * Each method hands its arguments to its kotlin.text function and returns that result; where flags
 * is passed, each set bit stands for that argument's default. No argument is checked here, so every
 * rule about empty text, negative indices or null values comes from the target function.
 */
public final class k {
    public static List H(CharSequence text, char[] chars, boolean flag, int number, int flags, Object extra) {
        return kotlin.text.StringsKt.split(text, chars, (flags & 2) != 0 ? false : flag, (flags & 4) != 0 ? 0 : number);
    }

    public static String L(String text, kotlin.ranges.IntRange range) {
        return kotlin.text.StringsKt.substring(text, range);
    }

    public static String N(String text, char character, String other, int flags, Object extra) {
        return kotlin.text.StringsKt.substringAfterLast(text, character, (flags & 2) != 0 ? text : other);
    }

    public static CharSequence O(CharSequence text) {
        return kotlin.text.StringsKt.trim(text);
    }

    public static List<String> P(CharSequence text, int size) {
        return kotlin.text.StringsKt.chunked(text, size);
    }

    public static <R> List<R> Q(CharSequence text, int size, kotlin.jvm.functions.Function1<? super CharSequence, ? extends R> transform) {
        return kotlin.text.StringsKt.chunked(text, size, transform);
    }

    public static char R(CharSequence text) {
        return kotlin.text.StringsKt.first(text);
    }

    public static Character S(CharSequence text) {
        return kotlin.text.StringsKt.firstOrNull(text);
    }

    /**
     * IOException is declared because the append methods of Appendable may throw it; it reaches
     * the caller unchanged.
     */
    public static <T> void a(Appendable appendable, T element, kotlin.jvm.functions.Function1<? super T, ? extends CharSequence> transform)
            throws IOException {
        kotlin.text.StringsKt.appendElement(appendable, element, transform);
    }

    public static Integer b(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }

    public static boolean e(String text, String other, boolean flag, int flags, Object extra) {
        return kotlin.text.StringsKt.endsWith(text, other, (flags & 2) != 0 ? false : flag);
    }

    public static boolean f(String text, String other, boolean flag) {
        return kotlin.text.StringsKt.equals(text, other, flag);
    }

    public static String i(String text, String oldText, String newText, boolean flag, int flags, Object extra) {
        return kotlin.text.StringsKt.replace(text, oldText, newText, (flags & 4) != 0 ? false : flag);
    }

    public static boolean k(String text, String other, boolean flag, int flags, Object extra) {
        return kotlin.text.StringsKt.startsWith(text, other, (flags & 2) != 0 ? false : flag);
    }

    public static int n(CharSequence text) {
        return kotlin.text.StringsKt.getLastIndex(text);
    }

    public static int s(CharSequence text, char character, int index, boolean flag, int flags, Object extra) {
        return kotlin.text.StringsKt.indexOf(text, character, (flags & 2) != 0 ? 0 : index, (flags & 4) != 0 ? false : flag);
    }

    public static int t(CharSequence text, String other, int index, boolean flag, int flags, Object extra) {
        return kotlin.text.StringsKt.indexOf(text, other, (flags & 2) != 0 ? 0 : index, (flags & 4) != 0 ? false : flag);
    }
}
