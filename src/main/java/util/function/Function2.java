package util.function;

import app.common.FunctionBase;

/**
 * Function type taking two untyped Objects and returning Object.
 */
public interface Function2 extends FunctionBase {
    Object invoke(Object obj, Object obj1);
}
