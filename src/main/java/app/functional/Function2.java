package app.functional;

import core.FunctionBase;

/**
 * Untyped two-argument callback; arguments and result are plain Objects, so callers cast.
 */
public interface Function2 extends FunctionBase {
    Object invoke(Object first, Object second);
}
