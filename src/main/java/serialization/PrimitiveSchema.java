/*
 * Adds access to the codec on top of the two interfaces it extends.
 */
package serialization;

public interface PrimitiveSchema extends e3.f, e3.d {

    Codec codec();
}
