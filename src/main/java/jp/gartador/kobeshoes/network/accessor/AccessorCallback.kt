/*
 * Sends one blocking POST per HttpRequest and reports to its callback with the body text and
 * whether the request timed out. The builder calls set fields on the same instance and return it,
 * so they can be chained before build and execute. execute works on the calling thread, which on
 * Android must not be the main thread.
 */
package jp.gartador.kobeshoes.network.accessor

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** One request to the XML API whose answer is handed to a callback (response text, timed out). */
class AccessorCallback {
    enum class AuthType { BASIC }
    enum class BodyType { POST_FORM }

    class HttpRequest(
        private val url: String,
        private val user: String,
        private val password: String,
        private val callback: (Any?, String?, Any?, Boolean) -> Unit
    ) {
        private var authType: AuthType? = null
        private var bodyType = BodyType.POST_FORM
        private val headers = LinkedHashMap<String, String>()
        private var timeoutSeconds = 30

        fun auth(type: AuthType) = apply { authType = type }
        fun bodyType(type: BodyType) = apply { bodyType = type }
        /**
         * headers replaces every header set so far; addHeaders adds to them, and a repeated key
         * takes the newer value.
         */
        fun headers(values: Map<String, String>) = apply { headers.clear(); headers.putAll(values) }
        fun addHeaders(values: Map<String, String>) = apply { headers.putAll(values) }
        fun timeout(seconds: Int) = apply { timeoutSeconds = seconds }
        fun build() = this

        /** Sends the request on the calling thread, then calls the callback with the answer. */
        fun execute() {
            var response: String? = null
            var timedOut = false
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Seconds become milliseconds: the default 30 gives 30000 ms for connecting and
                // again for reading.
                connection.connectTimeout = timeoutSeconds * 1000
                connection.readTimeout = timeoutSeconds * 1000
                connection.requestMethod = "POST"
                if (authType == AuthType.BASIC) {
                    val credentials = Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
                    connection.setRequestProperty("Authorization", "Basic $credentials")
                }
                // Set before the custom headers, so a Content-Type or Authorization among them
                // replaces these values.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.doOutput = true
                connection.outputStream.close()
                // Any status but 200 leaves response null; for example, a 404 reaches the callback
                // as (null, null, null, false).
                if (connection.responseCode == 200) {
                    response = connection.inputStream.bufferedReader().use { it.readText() }
                }
                connection.disconnect()
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is caught before IOException, which it extends; in the
                // other order the timeout would land in the IOException branch and never be
                // flagged.
                timedOut = true
            } catch (e: IOException) {
                response = null
            }
            // Called once per execute, with null in the first and third places and timedOut true
            // only after a socket timeout.
            callback(null, response, null, timedOut)
        }
    }
}
