/*
 * Wraps a user-answer DAO and two server calls behind one lazily created shared instance.
 * fetchConfig sends a GET to api/config with the app ID as a parameter and no app headers, and
 * returns the raw text. submitAnswer sends the caller's JSON answer to api/user/free_question as a
 * PUT with the app headers, and returns the response text.
 */
package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import app.data.dao.UserAnswerDao
import entity.UserAnswerEntity
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication
import app.model.AppConfig
import app.net.HttpRequest

// ユーザの回答データ関連処理
class UserAnswerRepository(private val userAnswerDao: UserAnswerDao) {
    // プライベート
    private val requestUrl = AppConfig.getInstance().requestUrl

    companion object {
        private var instance: UserAnswerRepository? = null

        // インスタンスの取得
        fun getInstance(): UserAnswerRepository =
            instance ?: synchronized(this) {
                // The DAO is taken from the application's database, so that database must exist
                // before the first getInstance call.
                instance ?: UserAnswerRepository(SolvilixAppApplication.database.userAnswerDao()).also {
                    instance = it
                }
            }
    }

    // ユーザの回答データ保存
    fun saveAnswer(userAnswerEntity: UserAnswerEntity) {

        userAnswerDao.remove(userAnswerEntity)
    }

    // アプリコンフィグ取得
    fun fetchConfig(appContext: Context, appId: String): String {
        val parameters = mapOf(
            "app_id" to appId
        )

        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setUrl(requestUrl)
            .setParameters(parameters)
            .setMethod("GET")
            .build()

        return httpRequest.getText("api/config")
    }

    // ユーザーの回答を登録
    fun submitAnswer(appContext: Context, appId: String, userId: String, answerJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")
        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setBody(answerJson)
            .setMethod("PUT")
            .build()
        return httpRequest.postText("api/user/free_question")
    }

}
