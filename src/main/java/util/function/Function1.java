/*
 * Kotlin function type taking one Object and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Function1 extends Function<Object> {
    Object invoke(Object obj);
}
