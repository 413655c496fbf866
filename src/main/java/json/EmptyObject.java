/*
 * A JsonContainer built with a null argument that prints as "{}".
 */
package json;

public final class EmptyObject extends JsonContainer {
    public static final EmptyObject INSTANCE = new EmptyObject();

    public EmptyObject() {
        super(null);
    }

    @Override
    public String toString() {
        return "{}";
    }
}
