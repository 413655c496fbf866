/*
 * Kotlin function type taking three Objects and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Function3 extends Function<Object> {
    Object invoke(Object obj, Object obj1, Object obj2);
}
