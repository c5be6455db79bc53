/*
 * Holds the settings of one HTTPS request and sends it, returning either a decoded bitmap or the
 * response body as text. The nested builder fills the fields: URL, method, headers, parameters,
 * body, timeouts, and the token and user id used for auth headers. Each send method builds the
 * final URL and opens an HttpsURLConnection. It then copies the fields it uses onto the
 * connection, writes any parameters or body, reads the response, and finally closes the stream and
 * disconnects. The work runs in a CompletableFuture, but the caller waits on get(), so every send
 * call blocks until the response has been read.
 */
package app.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import app.storage.AppPreferences
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintStream
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection

/**
 * Every field is public and mutable, so the builder or a caller can set it directly; each send
 * method reads the fields at the moment it runs.
 */
open class HttpRequest {
    /**
     * Must be set before any send method runs; each send method reassigns it to the URL it
     * actually requests.
     */
    open lateinit var url: URL
    /**
     * getText and postText pass this to requestMethod, so calling them before it is set throws
     * UninitializedPropertyAccessException; loadPostBitmap always uses POST and loadBitmap leaves
     * the connection's default.
     */
    open lateinit var method: String
    /**
     * Typed as read-only Map, so additions go through +=, which builds a new map in which later
     * entries replace earlier ones with the same key.
     */
    var headers: Map<String, String> = mutableMapOf()
    /**
     * getText sends these URL encoded in the query, postText sends them URL encoded in the body,
     * loadPostBitmap sends them unencoded in the body, and loadBitmap ignores them.
     */
    var parameters: Map<String, String> = mutableMapOf()
    var body: String? = null
    /**
     * Both timeouts are in seconds and are multiplied by 1000 for the connection, so 10 becomes
     * 10000 ms.
     */
    var connectTimeout = 10
    var readTimeout = 10
    var useCaches = true
    var doOutput = false
    /**
     * Only postText sends accessToken and userId, through addAuthHeaders, and only when both are
     * non-blank.
     */
    var accessToken: String? = null
    var userId: String? = null

    // HttpsURLConnection에 인증 관련 헤더 추가
    open fun addAuthHeaders(connection: HttpsURLConnection?) {
        // setRequestProperty replaces any value already set under the same name, so these values
        // win over same-named entries copied from headers before this call.
        if (!accessToken.isNullOrEmpty() && connection != null) {
            connection.setRequestProperty("x-solvilix-app-access-token", accessToken)
        }
        if (!userId.isNullOrEmpty() && connection != null) {
            connection.setRequestProperty("x-solvilix-app-users-id", userId)
        }
    }

    open class HttpRequestBuilder {
        /**
         * Created once per builder; build returns this same instance, so builder calls made after
         * build still change the returned request.
         */
        open val request = HttpRequest()

        fun setAccessCredentials(context: Context, appId: String, userId: String, accessToken: String): HttpRequestBuilder {
            // toInt throws NumberFormatException for a non-numeric id, and the round trip
            // normalises the text, so "007" is sent as "7".
            val userIdValue = userId.toInt()
            val headers = mapOf(
                "x-solvilix-app-app-id" to appId,
                "x-solvilix-app-user-id" to userIdValue.toString(),
                "x-solvilix-app-access-token" to accessToken
            )
            // Merged into the existing headers; keys already present are overwritten.
            request.headers += headers
            return this
        }

        fun setSessionCredentials(context: Context, appId: String, userId: String): HttpRequestBuilder {
            // Stored in fields rather than headers, so these values reach the server only through
            // postText's addAuthHeaders call.
            request.accessToken = AppPreferences.getInstance(context).getAppToken(appId)
            request.userId = userId
            return this
        }

        fun setAppHeaders(context: Context, appId: String, userId: String): HttpRequestBuilder {
            val userIdValue = userId.toInt()
            // The token is read from AppPreferences for this appId when the builder method runs,
            // not when the request is sent.
            val accessToken = AppPreferences.getInstance(context).getAppToken(appId)
            val headers = mapOf(
                "x-solvilix-app-app-id" to appId,
                "x-solvilix-app-user-id" to userIdValue.toString(),
                "x-solvilix-app-access-token" to accessToken
            )
            request.headers += headers
            return this
        }

         /**
          * Unlike setAppHeaders, this sends the user id under "x-solvilix-app-users-id" instead of
          * "x-solvilix-app-user-id".
          */
         fun setUserCredentials(context: Context, appId: String, userId: String): HttpRequestBuilder {
            val userIdValue = userId.toInt()
            val accessToken = AppPreferences.getInstance(context).getAppToken(appId)
            val headers = mapOf(
                "x-solvilix-app-app-id" to appId,
                "x-solvilix-app-users-id" to userIdValue.toString(),
                "x-solvilix-app-access-token" to accessToken
            )
            request.headers += headers
            return this
        }


        fun basicAuth(id: String, pass: String): HttpRequestBuilder {
            val base = "$id:$pass"
            // NO_WRAP keeps line breaks out of the header value; for example, id "a" and pass "b"
            // give "a:b", which encodes to "YTpi".
            val base64 = Base64.encodeToString(base.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            request.headers += mapOf("Authorization" to "Basic $base64")
            return this
        }

        fun setUrl(url: String): HttpRequestBuilder {
            // The URL constructor throws MalformedURLException if the string is not a valid URL.
            request.url = URL(url)
            return this
        }

        fun setMethod(method: String): HttpRequestBuilder {
            request.method = method
            return this
        }

        fun setBody(body: String): HttpRequestBuilder {
            request.body = body
            return this
        }


        fun setHeaders(headers: Map<String, String>): HttpRequestBuilder {
            // Replaces the whole map, which drops headers added earlier by other builder methods,
            // so call this before them.
            request.headers = headers
            return this
        }

        fun addHeader(context: Context, key: String, value: String): HttpRequestBuilder {
            // A key that is already present gets the new value.
            request.headers += mapOf(key to value)
            return this
        }


        fun setParameters(parameters: Map<String, String>): HttpRequestBuilder {
            request.parameters = parameters
            return this
        }

        fun setConnectTimeout(connectTimeout: Int): HttpRequestBuilder {
            request.connectTimeout = connectTimeout
            return this
        }

        fun setReadTimeout(readTimeout: Int): HttpRequestBuilder {
            request.readTimeout = readTimeout
            return this
        }

        fun setUseCaches(useCaches: Boolean): HttpRequestBuilder {
            request.useCaches = useCaches
            return this
        }

        fun setDoOutput(doOutput: Boolean): HttpRequestBuilder {
            request.doOutput = doOutput
            return this
        }

        fun build(): HttpRequest {
            return request
        }
    }

    open fun loadPostBitmap(apiTag: String): Bitmap? {
        // supplyAsync runs the block on the common ForkJoinPool, and get() below blocks the
        // caller; anything thrown inside reaches the caller wrapped in ExecutionException.
        val future = CompletableFuture.supplyAsync {
            url = URL("$url$apiTag")
            // For a URL whose connection is not an HttpsURLConnection, the cast yields null and
            // every connection?. call below does nothing.
            val connection = url.openConnection() as? HttpsURLConnection
            Log.i("HttpRequest", "downloadAsync:${url.toURI()}")

            connection?.requestMethod = "POST"
            connection?.doOutput = doOutput
            connection?.doInput = true
            connection?.connectTimeout = connectTimeout * 1000
            connection?.readTimeout = readTimeout * 1000
            connection?.useCaches = useCaches

            // 헤더 설정
            headers.forEach { (key, value) ->
                connection?.setRequestProperty(key, value)
            }

            // 파라미터 전송
            if (parameters.isNotEmpty()) {
                // Pairs are joined without URL encoding: {a=1, b=2} becomes "a=1&b=2", and a value
                // that contains '&' or '=' changes how the body splits.
                val params = StringBuilder()
                parameters.forEach { (key, value) ->
                    if (params.isNotEmpty()) {
                        params.append("&")
                    }
                    params.append("$key=$value")
                }
                val os: OutputStream? = connection?.outputStream
                os?.write(params.toString().toByteArray(Charsets.UTF_8))
                os?.flush()
                os?.close()
            }

            // 요청 전송
            connection?.connect()
            // getOutputStream has already connected when parameters were written, so connect() is
            // then ignored; getInputStream throws IOException for HTTP error statuses.
            val inputStream = connection?.inputStream

            // 비트맵 읽기
            val bIn = BufferedInputStream(inputStream)
            try {
                // decodeStream returns null when the bytes cannot be decoded as an image; that
                // result becomes the future's value.
                BitmapFactory.decodeStream(bIn)
            } finally {
                // Runs whether or not decoding throws, so the stream is closed and the connection
                // released in both cases.
                inputStream?.close()
                bIn.close()
                connection?.disconnect()
            }
        }
        return future.get()
    }

    open fun loadBitmap(): Bitmap? {
        val future = CompletableFuture.supplyAsync {
            // Rebuilds the same URL with no path added; this method sends no headers, parameters
            // or body.
            url = URL("$url")
            val connection = url.openConnection() as? HttpsURLConnection
            connection?.doOutput = doOutput
            connection?.doInput = true
            connection?.connectTimeout = connectTimeout * 1000
            connection?.readTimeout = readTimeout * 1000
            connection?.useCaches = useCaches

            // 요청 전송
            connection?.connect()
            val inputStream = connection?.inputStream

            // 비트맵 읽기
            val bIn = BufferedInputStream(inputStream)
            try {
                BitmapFactory.decodeStream(bIn)
            } finally {
                inputStream?.close()
                bIn.close()
                connection?.disconnect()
            }
        }
        return future.get()
    }

    /**
     * 파라미터를 쿼리 스트링으로 붙여 요청하고 응답 본문을 문자열로 반환
     */
    open fun getText(apiTag: String): String {
        val future = CompletableFuture.supplyAsync {
            val writer = StringBuilder()

            url = URL(url.toString() + apiTag) // 기본 URL + API 경로

            if (parameters.isNotEmpty()) {
                var queryString = "?";
                parameters.forEach { (key, value) ->
                    if (queryString != "?") { // 첫 번째 파라미터 아니면 & 추가
                        queryString += "&";
                    }
                    // URLEncoder turns spaces into '+', so {q="a b", n="1"} produces "?q=a+b&n=1".
                    queryString += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                }
                // Keys and values are URL encoded, so a value containing '&', '=', '?' or spaces
                // keeps the query's meaning.
                url = URL(url.toString() + queryString); // 기존 URL 뒤에 쿼리 스트링 추가

                Log.i(
                    "HttpRequest",
                    "executeGetAsync:${url}"
                ) // 변경된 URL 로깅
            }

            val connection = url.openConnection() as? HttpsURLConnection
            connection?.requestMethod = method
            connection?.doOutput = doOutput
            connection?.connectTimeout = connectTimeout * 1000
            connection?.readTimeout = readTimeout * 1000
            connection?.useCaches = useCaches

            // 헤더 설정
            headers.forEach { (key, value) ->
                connection?.setRequestProperty(key, value)
            }

            // 요청 전송
            connection?.connect()
            val inputStream = connection?.inputStream

            try {
                // 응답 데이터 읽기
                val contentLength = connection?.contentLength ?: -1
                val br = InputStreamReader(inputStream)
                if (contentLength > 0) {
                    writer.ensureCapacity(contentLength)
                }
                val tmp = CharArray(1024)
                var l: Int
                // read returns -1 at end of stream; each pass appends exactly the l characters
                // read. The reader decodes with the platform default charset.
                while (br.read(tmp).also { l = it } >= 0) {
                    writer.append(tmp, 0, l)
                }
            } finally {
                inputStream?.close()
                connection?.disconnect()
            }

            writer.toString()
        }
        return future.get()
    }

    /**
     * 헤더, 파라미터, 본문을 보내고 응답 본문을 문자열로 반환
     */
    open fun postText(apiTag: String): String {
        val future = CompletableFuture.supplyAsync {
            val writer = StringBuilder()

            url = URL("$url$apiTag")
            val connection = url.openConnection() as? HttpsURLConnection
            connection?.requestMethod = method
            // Android's connection writes the body of a POST or PUT without doOutput; the JVM's needs it.
            connection?.doOutput = doOutput || !body.isNullOrEmpty() || parameters.isNotEmpty()
            connection?.connectTimeout = connectTimeout * 1000
            connection?.readTimeout = readTimeout * 1000
            connection?.useCaches = useCaches

            // 헤더 설정
            headers.forEach { (key, value) ->
                connection?.setRequestProperty(key, value)
            }

            // accessToken과 userId가 모두 있으면 인증 헤더 추가
            if (accessToken != null && accessToken!!.isNotBlank() && userId != null && userId!!.isNotBlank()) {
                addAuthHeaders(connection)
            }

            if (!parameters.isEmpty()) { // parameters에 값이 있는 경우에만 처리
                // key=value 쌍을 &로 이어 요청 본문으로 전송
                val reqContent = StringBuilder()
                // The counter puts '&' after every pair except the last, so three parameters give
                // "a=1&b=2&c=3".
                var i = 0
                parameters.forEach { (key, value) ->
                    i++
                    reqContent.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"))
                    if (i < parameters.size) { // 마지막 파라미터가 아니면 '&' 추가
                        reqContent.append("&")
                    }
                }
                // Parameters are sent URL encoded in the body; if body is also set, both are written
                // to the same output stream one after the other.
                var os = connection?.outputStream
                os?.write(reqContent.toString().toByteArray());
                os?.flush()
                // The stream stays open when a body follows, so the body is appended after the
                // parameters.
                if (body.isNullOrEmpty()) {
                    os?.close();
                }
            }

            if (!body.isNullOrEmpty()) {
                // setBody로 설정된 본문 전송
                val os = PrintStream(connection?.outputStream)
                os.print(body)
                os.close()
            }


            // 요청 전송
            connection?.connect()
            // Reading the input stream ends the request body; getInputStream throws IOException
            // for HTTP error statuses, which reaches the caller through get().
            val inputStream = connection?.inputStream

            try {
                // 응답 데이터 읽기
                val contentLength = connection?.contentLength ?: -1
                val br = InputStreamReader(inputStream)
                if (contentLength > 0) {
                    writer.ensureCapacity(contentLength)
                }
                val tmp = CharArray(1024)
                var l: Int
                while (br.read(tmp).also { l = it } >= 0) {
                    writer.append(tmp, 0, l)
                }
            } finally {
                inputStream?.close()
                connection?.disconnect()
            }

            writer.toString()
        }
        return future.get()
    }

    companion object
}
