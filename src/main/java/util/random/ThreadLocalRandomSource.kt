/*
 * Every read of random asks implStorage for the instance to return.
 */
package util.random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {

    private val implStorage = ImplStorage()

    override val random: Random
        get() = implStorage.get()
}
