package util.function;

import app.common.FunctionBase;

/**
 * Function type taking three untyped Objects and returning Object.
 */
public interface Function3 extends FunctionBase {
    Object invoke(Object obj, Object obj1, Object obj2);
}
