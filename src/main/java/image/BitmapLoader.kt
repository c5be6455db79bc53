package image

import android.content.Context
import android.graphics.Bitmap
import app.model.AppConfig
import app.net.HttpRequest
import app.storage.AppPreferences
import jp.gartador.kobeshoes.RootActivityImpl

/**
 * Loads the server's images: the image API tells where the image of an id is stored (an XML
 * answer with its `<path>`), and the image is then downloaded from that address.
 */
object BitmapLoader {
    /**
     * A lazy match, so only the first <path> element's text is taken even when the answer holds
     * several.
     */
    private val pathPattern = Regex("<path>(.*?)</path>")

    fun requestImageInfo(context: Context, imageId: String, appId: String, userId: String): String? {
        val config = AppConfig.getInstance()
        // Any failure in the request gives null rather than throwing.
        return try {
            HttpRequest.HttpRequestBuilder()
                .setUrl(config.baseUrl)
                .setMethod("GET")
                .basicAuth(config.basicAuthUser, config.basicAuthPassword)
                .setParameters(mapOf("app_id" to appId, "users_id" to userId, "image_id" to imageId))
                .build()
                .getText(config.imageApiPath)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The path is a full address, and any failure gives null.
     */
    fun loadBitmap(path: String): Bitmap? = try {
        HttpRequest.HttpRequestBuilder().setUrl(path).build().loadBitmap()
    } catch (e: Exception) {
        null
    }

    fun loadBitmap(context: Context, imageId: String): Bitmap? {
        // The context must be a RootActivityImpl, or the cast throws ClassCastException.
        val appId = (context as RootActivityImpl).appId
        val info = requestImageInfo(context, imageId, appId, AppPreferences.getInstance(context).getUserId(appId))
        // A missing answer or one with no <path> gives null, with no second request.
        val path = info?.let { pathPattern.find(it)?.groupValues?.get(1) } ?: return null
        return loadBitmap(path)
    }
}
