/*
 * Holds one a1_2 and shows it inside WaiterEB(...) from toString.
 */
package app.channel;

import Q2.a1_2;

public final class Waiter {

    public final a1_2 channel;

    public Waiter(final a1_2 channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.channel + ")";
    }
}
