package util.function;

import app.common.FunctionBase;

/**
 * Function type taking four untyped Objects and returning Object.
 */
public interface Function4 extends FunctionBase {
    Object invoke(Object obj, Object obj1, Object obj2, Object obj3);
}
