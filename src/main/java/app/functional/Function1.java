/*
 * Callback type taking one Object argument and returning an Object, built on kotlin.Function.
 */
package app.functional;

import kotlin.Function;

public interface Function1 extends Function {
    Object invoke(Object object);
}
