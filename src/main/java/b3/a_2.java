/*
 * Reading contract: deserialize builds an object from the decoder described by getDescriptor.
 */
package b3;

import e3.e;

public interface a_2 {

    d3.f getDescriptor();

    Object deserialize(e decoder);
}
