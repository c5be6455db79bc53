/*
 * Callback type taking no arguments and returning an Object, built on kotlin.Function.
 */
package app.functional;

import kotlin.Function;

public interface Function0 extends Function {
    Object invoke();
}
