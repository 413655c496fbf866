/*
 * Writing contract: serialize writes obj to the encoder described by getDescriptor.
 */
package b3;

public interface j_2 {

    d3.f getDescriptor();

    void serialize(e3.f encoder, Object obj);
}
