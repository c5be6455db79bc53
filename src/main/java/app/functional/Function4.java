package app.functional;

import core.FunctionBase;

/**
 * Untyped four-argument callback; arguments and result are plain Objects, so callers cast.
 */
public interface Function4 extends FunctionBase {
    Object invoke(Object first, Object second, Object third, Object fourth);
}
