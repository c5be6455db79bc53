package cache

import android.graphics.Bitmap
import android.util.LruCache

/**
 * The bitmaps loaded by id or URL in this run of the app, at most 1/8 of the memory.
 */
object BitmapCache {
    /**
     * Capacity and sizeOf are both in KiB and must stay in the same unit. Example: 256 MiB max
     * memory gives 32768 KiB.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /**
     * A hit counts as a use and moves the entry to most recently used.
     */
    fun contains(key: String) = cache.get(key) != null

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    fun remove(key: String) {
        cache.remove(key)
    }
}
