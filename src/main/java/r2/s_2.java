package r2;

public abstract class s_2 {
    /**
     * Builds a new Pair and keeps the arguments in the given order.
     */
    public static final kotlin.Pair a(Object first, Object second) {
        return new kotlin.Pair(first, second);
    }
}
