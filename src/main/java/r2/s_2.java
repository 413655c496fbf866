package r2;

public abstract class s_2 {
    /**
     * Builds a new m_2 and keeps the arguments in the given order.
     */
    public static final m_2 a(Object first, Object second) {
        return new m_2(first, second);
    }
}
