package app.functional;

import core.FunctionBase;

/**
 * Untyped one-argument callback; argument and result are plain Objects, so callers cast.
 */
public interface Function1 extends FunctionBase {
    Object invoke(Object object);
}
