package util.function;

import app.common.FunctionBase;

/**
 * Declares no method of its own; adds nothing to FunctionBase.
 */
public interface Function22 extends FunctionBase {
}
