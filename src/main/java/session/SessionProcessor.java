/*
 * Processes a map with two callbacks, taking a continuation parameter and returning an Object.
 */
package session;

import F2.p_2;

import java.util.Map;

public interface SessionProcessor {
    Object process(Map map, p_2 firstCallback, p_2 secondCallback, w2.e continuation);
}
