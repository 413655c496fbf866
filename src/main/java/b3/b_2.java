/*
 * Joins the writing side of j_2 and the reading side of a_2 under one shared getDescriptor.
 */
package b3;

public interface b_2 extends j_2, a_2 {

    @Override
    d3.f getDescriptor();
}
