/*
 * Every read returns ThreadLocalRandom.current() for the calling thread, so results should not be
 * cached across threads.
 */
package util.random.threadlocal

import util.random.RandomSource
import java.util.Random

public class ThreadLocalRandom2 : RandomSource() {
    override val random: Random
        get() = java.util.concurrent.ThreadLocalRandom.current()
}
