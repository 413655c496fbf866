/*
 * Kotlin function type taking six Objects and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Function6 extends Function<Object> {
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5);
}
