package util.random

import java.util.Random

/**
 * One java.util.Random per thread, as in kotlin.random.FallbackThreadLocalRandom (internal to
 * the Kotlin standard library).
 */
class ImplStorage : ThreadLocal<Random>() {
    /**
     * Called once per thread, on its first get, so each thread gets its own Random.
     */
    override fun initialValue(): Random = Random()
}
