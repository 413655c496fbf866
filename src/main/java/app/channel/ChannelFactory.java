/*
 * Builds a channel for a capacity and an overflow policy. The capacities -1, 0, Integer.MAX_VALUE
 * and -2 each have their own rule, and any other capacity is used as given. SUSPEND generally
 * gives an e and other policies a q_2. The exceptions are -1, which yields q_2 or throws, and
 * Integer.MAX_VALUE, which always yields e.
 */
package app.channel;

import S2.a_2;
import S2.e;
import S2.g_2;
import S2.q_2;

public abstract class ChannelFactory {

    public static final g_2 create(
            final int capacity,
            final a_2 onOverflow,
            final F2.l_2 onUndelivered
    ) {
        switch (capacity) {
            // CONFLATED, per the message: only SUSPEND is accepted, and it becomes a one-slot q_2
            // with DROP_OLDEST. Any other policy throws IllegalArgumentException.
            case -1:
                if (onOverflow == a_2.SUSPEND) {
                    return new q_2(
                            1,
                            a_2.DROP_OLDEST,
                            onUndelivered
                    );
                }

                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            case 0:
                if (onOverflow == a_2.SUSPEND) {
                    return new e(
                            0,
                            onUndelivered
                    );
                }

                // With a non-SUSPEND policy, a zero capacity is raised to one slot. Example:
                // create(0, DROP_OLDEST, null) builds q_2(1, DROP_OLDEST, null).
                return new q_2(
                        1,
                        onOverflow,
                        onUndelivered
                );
            // onOverflow is ignored here; every policy gets e with Integer.MAX_VALUE.
            case Integer.MAX_VALUE:
                return new e(
                        Integer.MAX_VALUE,
                        onUndelivered
                );
            case -2:
                // Under SUSPEND the capacity comes from g_2.c.a(); other policies get one slot, as
                // for 0.
                if (onOverflow == a_2.SUSPEND) {
                    return new e(
                            g_2.c.a(),
                            onUndelivered
                    );
                }

                return new q_2(
                        1,
                        onOverflow,
                        onUndelivered
                );
            default:
                if (onOverflow == a_2.SUSPEND) {
                    return new e(
                            capacity,
                            onUndelivered
                    );
                }

                return new q_2(
                        capacity,
                        onOverflow,
                        onUndelivered
                );
        }
    }

    // Replaces the arguments whose bits are set in mask with their defaults.
    public static g_2 createWithDefaults(
            final int capacity,
            final a_2 onOverflow,
            final F2.l_2 onUndelivered,
            final int mask,
            final Object thiz
    ) {
        // Example: mask 5 with capacity 8 gives capacity 0 and a null onUndelivered, while
        // onOverflow is kept; with SUSPEND that builds e(0, null).
        final a_2 actualOnOverflow = (mask & 2) != 0 ? a_2.SUSPEND : onOverflow;
        final F2.l_2 actualOnUndelivered = (mask & 4) != 0 ? null : onUndelivered;
        final int actualCapacity = (mask & 1) != 0 ? 0 : capacity;

        return create(actualCapacity, actualOnOverflow, actualOnUndelivered);
    }
}
