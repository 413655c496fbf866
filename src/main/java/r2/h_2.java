package r2;

public final class h_2 {
    public static final h_2 a = new h_2();

    /**
     * Each call builds a new g_2, always from the same three arguments.
     */
    public static final g_2 a() {
        return new g_2(2, 2, 21);
    }
}
