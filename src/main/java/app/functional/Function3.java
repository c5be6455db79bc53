package app.functional;

import core.FunctionBase;

/**
 * Untyped three-argument callback; arguments and result are plain Objects, so callers cast.
 */
public interface Function3 extends FunctionBase {
    Object invoke(Object first, Object second, Object third);
}
