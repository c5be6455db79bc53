/*
 * Random bit source whose companion DefaultRandom is itself an instance delegating to the platform
 * default, and serializes through SerializedDefault so deserializing resolves back to that same
 * companion.
 */
package util.random

import platform.DefaultRandomHolder
import java.io.Serializable

public abstract class RandomBase {
    public abstract fun nextBits(): Int

    public companion object DefaultRandom : RandomBase(), Serializable {
        private val defaultImpl = DefaultRandomHolder.impl.defaultRandom()

        override fun nextBits(): Int = defaultImpl.nextBits()

        private fun writeReplace(): Any = SerializedDefault

        private object SerializedDefault : Serializable {
            private const val serialVersionUID: Long = 0L

            private fun readResolve(): Any = RandomBase
        }
    }
}
