package util.function;

import app.common.FunctionBase;

/**
 * Function type taking six untyped Objects and returning Object.
 */
public interface Function6 extends FunctionBase {
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5);
}
