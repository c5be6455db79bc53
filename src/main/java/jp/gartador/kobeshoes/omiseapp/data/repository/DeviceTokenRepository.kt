/*
 * Registers the device's push token with the server through one lazily created shared instance.
 * registerDeviceToken sends the caller's JSON body with the app headers for the given app and user
 * to api/device_token, using PUT, and returns the response text.
 */
package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import app.model.AppConfig
import app.net.HttpRequest

// デバイストークンの登録
class DeviceTokenRepository {

    // プライベート
    private val requestUrl = AppConfig.getInstance().requestUrl

    companion object {
        private var instance: DeviceTokenRepository? = null

        // インスタンスの取得
        @JvmStatic
        fun getInstance(): DeviceTokenRepository =
            instance ?: synchronized(this) {
                instance ?: DeviceTokenRepository().also {
                    instance = it
                }
            }
    }

    fun registerDeviceToken(appContext: Context, appId: String, userId: String, parameterJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")
        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setBody(parameterJson)
            .setDoOutput(true)
            .setMethod("PUT")
            .build()

        return httpRequest.postText("api/device_token")
    }
}
