package kotlin.v;

/**
 * Each method passes its arguments unchanged to the same-named static method of f.
 */
public final class d_2 extends f {
    public static int a(int first, int second) {
        return f.a(first, second);
    }

    public static int b(int first, int second) {
        return f.b(first, second);
    }

    public static int c(int first, int second, int third) {
        return f.c(first, second, third);
    }

    public static a_2 d(int first, int second) {
        return f.d(first, second);
    }

    public static c_2 e(int first, int second) {
        return f.e(first, second);
    }
}
