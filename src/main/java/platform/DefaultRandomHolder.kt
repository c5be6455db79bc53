package platform

import util.random.RandomBase
import util.random.threadlocal.ThreadLocalRandom2

/**
 * The platform's implementations, as kotlin.internal.PlatformImplementations (internal to the
 * Kotlin standard library): on Java 8 and later the default random is the thread's
 * ThreadLocalRandom.
 */
object DefaultRandomHolder {
    val impl = Implementations()

    class Implementations {
        // Each call makes a new ThreadLocalRandom2.
        fun defaultRandom(): RandomBase = ThreadLocalRandom2()
    }
}
