/*
 * Passes value and size unchanged to SemaphoreNode and adds the Permit interface.
 */
package app.sync2;

public final class SemaphoreLeaf extends SemaphoreNode implements Permit {
    public SemaphoreLeaf(int value, int size) {
        super(value, size);
    }

}
