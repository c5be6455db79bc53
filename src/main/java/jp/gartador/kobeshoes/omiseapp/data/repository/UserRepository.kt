/*
 * Wraps the local user-answer DAO and the account server's REST calls behind one repository. A
 * lazily created shared instance is wired to the application database's DAO. Each network method
 * builds a new HttpRequest, chooses its headers, credentials and body or parameters, sets the verb
 * and returns the server's response text as-is. Most calls use the new-DB URL with app headers,
 * while app registration and path posting use the base URL with basic authentication.
 */
package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import app.model.AppConfig
import app.data.dao.UserAnswerDao
import entity.UserAnswerEntity
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication
import kotlinx.coroutines.flow.Flow
import app.net.HttpRequest

class UserRepository(private val userAnswerDao: UserAnswerDao) {
    /**
     * Both URLs are read from AppConfig once per repository instance; only registerApp and
     * postPathRequest use requestBaseUrl.
     */
    private val requestNewDBUrl = AppConfig.getInstance().getNewDbUrl()
    private val requestBaseUrl = AppConfig.getInstance().getBaseUrl()
    companion object {
        private var INSTANCE: UserRepository? = null
        val instance: UserRepository
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserRepository(SolvilixAppApplication.database.userAnswerDao()).also { INSTANCE = it }
            }
    }

    fun getUserAnswerFlow(userId: String): Flow<UserAnswerEntity?> {
        // userId must be a decimal integer string: "12" looks up id 12, while "" or "abc" makes
        // toInt throw NumberFormatException before the DAO is reached.
        return userAnswerDao.get(userId.toInt())
    }

    fun saveUserAnswer(userAnswerEntity: UserAnswerEntity) {
        userAnswerDao.remove(userAnswerEntity)
    }

    fun clearUserAnswers() {
        userAnswerDao.clear()
    }

    /**
     * The verification code is sent as a parameter under a form-urlencoded content type, and the
     * app headers tie it to userId.
     */
    fun activateEmail(appContext: Context, appId: String, userId: String, verificationCode: String): String {
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")

        val parameters = mapOf("verification_code" to verificationCode)

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setParameters(parameters)
            .setMethod("POST")
            .build()
            .postText("api/user/email/activate")
    }

    /**
     * The method is set to PUT before postText is called, the same pattern the update methods use;
     * note is the only parameter.
     */
    fun cancelUser(appContext: Context, appId: String, userId: String, note: String): String {
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")

        val parameters = mapOf("note" to note)

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setParameters(parameters)
            .setMethod("PUT")
            .build()
            .postText("api/user/cancel")
    }

    /**
     * Unlike activateEmail, this method sets no content-type header for the verification_code
     * parameter.
     */
    fun activateSignUp(appContext: Context, appId: String, userId: String, verificationCode: String): String {
        val parameters = mapOf("verification_code" to verificationCode)

        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setParameters(parameters)
            .setMethod("POST")
            .build()
            .postText("api/signup/activate")
    }

    fun fetchProfile(appContext: Context, appId: String, userId: String): String {
        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("GET")
            .build()
            .getText("api/user/profile")
    }

    fun fetchFreeQuestion(appContext: Context, appId: String, userId: String): String {
        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("GET")
            .build()
            .getText("api/user/free_question")
    }

    /**
     * No userId is taken here, so the app headers are not set; instead the app id goes in a single
     * custom header and all other data travels in parameterJson as the body.
     */
    fun login(appContext: Context, appId: String, parameterJson: String): String {
        val headers = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "x-solvilix-app-app-id" to appId
        )

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setUrl(requestNewDBUrl)
            .setBody(parameterJson)
            .setMethod("POST")
            .build()
            .postText("api/auth/login")
    }

    /**
     * Declares JSON but sends no body, so the user is identified only through the app headers.
     */
    fun logout(appContext: Context, appId: String, userId: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("POST")
            .build()
            .postText("api/auth/logout")
    }

    /**
     * No app headers or credentials are attached: only the content type and parameterJson are
     * sent, so appId and userId never reach the server.
     */
    fun updatePasswordReset(appContext: Context, appId: String, userId: String, parameterJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setUrl(requestNewDBUrl)
            .setBody(parameterJson)
            .setMethod("PUT")
            .build()
            .postText("api/password_reset/update")
    }

    /**
     * A POST with no body, where the app headers are the only user data sent; republishEmail has
     * the same shape with a different path.
     */
    fun republishSignUp(appContext: Context, appId: String, userId: String): String {
        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("POST")
            .build()
            .postText("api/signup/republish")
    }

    fun republishEmail(appContext: Context, appId: String, userId: String): String {
        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("POST")
            .build()
            .postText("api/user/email/republish")
    }

    /**
     * Like updatePasswordReset, this is sent without app headers, so parameterJson must carry
     * everything the server receives.
     */
    fun publishPasswordReset(appContext: Context, appId: String, userId: String, parameterJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setUrl(requestNewDBUrl)
            .setBody(parameterJson)
            .setMethod("POST")
            .build()
            .postText("api/password_reset/publish")
    }

    fun signUp(appContext: Context, appId: String, userId: String, signUpJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        // The headers are set first, so the JSON content type is present on both branches below.
        val httpRequestBuilder = HttpRequest.HttpRequestBuilder().setHeaders(headers)
        // ユーザーIDがある場合のみアプリヘッダーを付与する
        val requestBuilder = if (userId.isNotEmpty()) {
            httpRequestBuilder.setAppHeaders(appContext, appId, userId)
        } else {
            httpRequestBuilder
        }

        // Both branches continue into the same chain, so the URL, body and POST method are the
        // same whether or not app headers were added.
        return requestBuilder
            .setUrl(requestNewDBUrl)
            .setBody(signUpJson)
            .setMethod("POST")
            .build()
            .postText("api/signup/new")
    }

    fun updateEmail(appContext: Context, appId: String, userId: String, email: String): String {
        val headers = mapOf("content-type" to "application/x-www-form-urlencoded")

        val parameters = mapOf("email" to email)

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setParameters(parameters)
            .setMethod("PUT")
            .build()
            .postText("api/user/email/update")

    }

    /**
     * The only call here that uses setAccessCredentials with accessToken in place of
     * setAppHeaders.
     */
    fun updatePassword(appContext: Context, appId: String, userId: String, accessToken: String, parameterJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAccessCredentials(appContext, appId, userId, accessToken)
            .setUrl(requestNewDBUrl)
            .setBody(parameterJson)
            .setMethod("PUT")
            .build()
            .postText("api/user/password/update")
    }

    /**
     * A JSON PUT to the same path that fetchProfile reads with GET; profileJson is sent unchanged.
     */
    fun updateProfile(appContext: Context, appId: String, userId: String, profileJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setBody(profileJson)
            .setMethod("PUT")
            .build()
            .postText("api/user/profile")
    }

    /**
     * Pairs with fetchFreeQuestion on the same path: GET reads the data and this PUT writes
     * answerJson unchanged.
     */
    fun updateFreeQuestion(appContext: Context, appId: String, userId: String, answerJson: String): String {
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setBody(answerJson)
            .setMethod("PUT")
            .build()
            .postText("api/user/free_question")
    }

    fun registerApp(appContext: Context, appId: String, parameters: Map<String, String>): String {
        val id = AppConfig.getInstance().getBasicAuthUser()
        val pass = AppConfig.getInstance().getBasicAuthPassword()
        // No separator is added before "apps_id": a registration path of "r/" and appId "7" give
        // "r/apps_id/7", so the configured path must end with one.
        val appUrl = AppConfig.getInstance().getAppRegistrationPath() + "apps_id" + "/" + appId
        val headers: Map<String, String> = mapOf(
            "content-type" to "application/x-www-form-urlencoded")

        // Authenticates with basic auth taken from AppConfig rather than app headers, against the
        // base URL; the caller's parameters map is sent unchanged.
        return HttpRequest.HttpRequestBuilder()
            .setHeaders(headers)
            .basicAuth(id, pass)
            .setUrl(requestBaseUrl)
            .setParameters(parameters)
            .setMethod("POST")
            .build()
            .postText(appUrl)
    }

    fun postPathRequest(appContext: Context, appId: String, userId: String, parameters: String): String {
        val id = AppConfig.getInstance().getBasicAuthUser()
        val pass = AppConfig.getInstance().getBasicAuthPassword()
        // Here parameters is a path suffix, not a map: prefix "p/" plus "a/b" gives "p/a/b", with
        // nothing escaped or inserted.
        val pathUrl = AppConfig.getInstance().getPostPathPrefix() + parameters

        // Combines the user's session credentials with basic auth, and sends no body, content type
        // or parameters.
        return HttpRequest.HttpRequestBuilder()
            .setSessionCredentials(appContext, appId, userId)
            .basicAuth(id, pass)
            .setUrl(requestBaseUrl)
            .setMethod("POST")
            .build()
            .postText(pathUrl)
    }

    /**
     * A GET with app headers; the token comes back inside the raw response text for the caller to
     * extract.
     */
    fun fetchAuthToken(appContext: Context, appId: String, userId: String): String {
        return HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestNewDBUrl)
            .setMethod("GET")
            .build()
            .getText("api/auth/token")
    }
}
