package util.function;

import kotlin.Function;

/**
 * Declares no method of its own; adds nothing to kotlin.Function.
 */
public interface Function13 extends Function<Object> {
}
