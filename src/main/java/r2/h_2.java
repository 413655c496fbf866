package r2;

public final class h_2 {
    public static final h_2 a = new h_2();

    /**
     * Each call builds a new KotlinVersion, always from the same three arguments.
     */
    public static final kotlin.KotlinVersion a() {
        return new kotlin.KotlinVersion(2, 2, 21);
    }
}
