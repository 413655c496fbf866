/*
 * Kotlin function type taking no arguments and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Producer extends Function<Object> {
    Object invoke();
}
