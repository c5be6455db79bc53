package util.random

import java.util.Random

/**
 * A RandomBase drawing its bits from a java.util.Random, as kotlin.random.AbstractPlatformRandom
 * does (internal to the Kotlin standard library, so it can't be used here).
 */
abstract class RandomSource : RandomBase() {
    abstract val random: Random

    /**
     * nextInt supplies all 32 bits.
     */
    override fun nextBits(): Int = random.nextInt()
}
