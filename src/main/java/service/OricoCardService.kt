package service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.model.AppConfig
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Orico card service's API (under the app's subdomain): the card design, the customer and
 * the customer's cards (with the member's Bearer token), and image download.
 */
class OricoCardService private constructor() {

    fun fetchCardDesign(context: Context, subdomain: String): String = get("$subdomain/card_design", null)

    fun fetchCustomer(context: Context, subdomain: String, token: String): String = get("$subdomain/customer", token)

    fun fetchCardList(context: Context, subdomain: String, token: String): String = get("$subdomain/cards", token)

    fun downloadImage(context: Context, url: String, callback: (Boolean, Bitmap?) -> Unit) {
        // This runs on the calling thread and calls the callback before returning. Undecodable
        // data gives null, so false.
        val bitmap = try {
            (URL(url).openConnection() as HttpURLConnection).inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: java.io.IOException) {
            null
        }
        callback(bitmap != null, bitmap)
    }

    /** The answer's text; "{}" when the service refuses. */
    private fun get(path: String, token: String?): String {
        val config = AppConfig.getInstance()
        val connection = URL(config.requestUrl + config.getXmlPath("orico") + path).openConnection() as HttpURLConnection
        // The token is the whole Authorization value, so it must carry its scheme.
        if (token != null) connection.setRequestProperty("Authorization", token)
        // Any status other than 200, including other 2xx, gives "{}".
        if (connection.responseCode != 200) return "{}"
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        /**
         * The one shared instance; the constructor is private.
         */
        val instance = OricoCardService()
    }
}
