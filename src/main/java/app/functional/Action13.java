package app.functional;

import core.FunctionBase;

/**
 * Marker type with no method of its own; declares nothing beyond FunctionBase.
 */
public interface Action13 extends FunctionBase {
}
