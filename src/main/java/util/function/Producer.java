package util.function;

import app.common.FunctionBase;

/**
 * Function type with no arguments and an untyped Object result.
 */
public interface Producer extends FunctionBase {
    Object invoke();
}
