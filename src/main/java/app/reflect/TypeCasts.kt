/*
 * Casts through a KClass, returning the value as T or throwing ClassCastException.
 */
package app.reflect

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.cast(value: Any?): T {
    // isInstance is false for null, so null always throws.
    val canCast = isInstance(value)

    return if (canCast) {
        value as T
    } else {
        throw ClassCastException("Value cannot be cast to ${qualifiedName}")
    }
}
