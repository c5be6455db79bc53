/*
 * Signs in to the login endpoint through one lazily created shared instance. The login ID and
 * password come from AppConfig and are sent as basic authentication. requestLogin adds the app ID
 * as the apps_id query parameter, sends a POST, and returns the response text.
 */
package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import app.model.AppConfig
import app.net.HttpRequest

// ログインIDとパスワードでサインイン
class LoginRepository {

    // プライベート
    private val requestBaseUrl = AppConfig.getInstance().baseUrl

    companion object {
        private var instance: LoginRepository? = null

        // インスタンスの取得
        fun getInstance(): LoginRepository =
            instance ?: synchronized(this) {
                instance ?: LoginRepository().also {
                    instance = it
                }
            }
    }

    fun requestLogin(appContext: Context, appId: String, userId: String): String {
        val requestLoginUrl = AppConfig.getInstance().loginUrl + "?apps_id=" + appId
        val loginId = AppConfig.getInstance().loginId
        val loginPass = AppConfig.getInstance().loginPassword

        var httpRequestBuilder = HttpRequest.HttpRequestBuilder()
            .basicAuth(loginId, loginPass)

        // ユーザIDがある場合のみアプリ用ヘッダを付与
        if (userId.isNotEmpty()) {
            httpRequestBuilder = httpRequestBuilder.setAppHeaders(appContext, appId, userId)
        }

        val httpRequest = httpRequestBuilder
            .setUrl(requestBaseUrl)
            .setMethod("POST")
            .build()

        // The builder holds only the base URL, while postText receives the full login URL
        // including its apps_id query string.
        return httpRequest.postText(requestLoginUrl)
    }
}
