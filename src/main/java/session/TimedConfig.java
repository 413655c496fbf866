/*
 * A config source with a fetch step, an enabled flag, a timeout and a ratio. Defaults.fetchDefault
 * ignores both arguments and returns C_2.a.
 */
package session;

import app.common.C_2;

public interface TimedConfig {
    Object fetch(w2.e continuation);

    Boolean isEnabled();

    kotlin.time.a_2 getTimeout();

    Double getRatio();

    public static abstract class Defaults {
        public static Object fetchDefault(TimedConfig timedConfig, w2.e continuation) {
            return C_2.a;
        }
    }
}
