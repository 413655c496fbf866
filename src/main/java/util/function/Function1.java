package util.function;

import app.common.FunctionBase;

/**
 * Function type taking one untyped Object and returning Object.
 */
public interface Function1 extends FunctionBase {
    Object invoke(Object obj);
}
