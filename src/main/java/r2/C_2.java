/*
 * Singleton whose string form is always the fixed text kotlin.Unit.
 */
package r2;

public final class C_2 {
    public static final C_2 a = new C_2();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
