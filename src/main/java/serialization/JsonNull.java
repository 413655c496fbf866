/*
 * Represents JSON null: INSTANCE is the shared value, stringValue always returns the literal null,
 * and serializer returns JsonNullSerializer.INSTANCE.
 */
package serialization;

@b3.i_2(with = JsonNullSerializer.class)
public final class JsonNull extends JsonElement {

    public static final JsonNull INSTANCE = new JsonNull();

    public static final String nullLiteral = "null";

    public JsonNull() {
        super(null);
    }

    @Override
    public String stringValue() {
        return nullLiteral;
    }

    public final b3.b_2 serializer() {
        return JsonNullSerializer.INSTANCE;
    }
}
