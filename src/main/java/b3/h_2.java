/*
 * Abstract class that declares no members of its own beyond f3.b_2.
 */
package b3;

public abstract class h_2 extends f3.b_2 {
}
