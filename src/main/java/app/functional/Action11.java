package app.functional;

import kotlin.Function;

/**
 * Marker type with no method of its own; declares nothing beyond kotlin.Function.
 */
public interface Action11 extends Function {
}
