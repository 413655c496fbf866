/*
 * Kotlin function type taking four Objects and returning an Object.
 */
package util.function;

import kotlin.Function;

public interface Function4 extends Function<Object> {
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3);
}
