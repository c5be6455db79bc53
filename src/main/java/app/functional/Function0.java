package app.functional;

import core.FunctionBase;

/**
 * Untyped callback taking no arguments; the result must be cast by the caller.
 */
public interface Function0 extends FunctionBase {
    Object invoke();
}
