/*
 * Callback type taking two Object arguments and returning an Object, built on kotlin.Function.
 */
package app.functional;

import kotlin.Function;

public interface Function2 extends Function {
    Object invoke(Object first, Object second);
}
