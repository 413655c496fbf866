/*
 * Kotlin function type taking two Objects and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Function2 extends Function<Object> {
    Object invoke(Object obj, Object obj1);
}
