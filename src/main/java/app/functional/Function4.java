/*
 * Callback type taking four Object arguments and returning an Object, built on kotlin.Function.
 */
package app.functional;

import kotlin.Function;

public interface Function4 extends Function {
    Object invoke(Object first, Object second, Object third, Object fourth);
}
