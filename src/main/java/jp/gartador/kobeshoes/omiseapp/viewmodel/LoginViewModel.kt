/*
 * Signs a user in and publishes the outcome as a state flow. login builds a JSON body from the
 * email, the password and an optional user id, sends it through the user repository on the IO
 * dispatcher, and passes the reply to handleLoginResponse. That method branches on the integer
 * reason inside data. Depending on the branch, it stores the user, token or credentials, may
 * register the FCM device token, and emits SuccessWithData with an AuthResult. Any exception along
 * the way, including a missing field forced with !!, ends in login's generic error.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import app.model.user.User
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.user.AuthResult
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.DeviceTokenRepository
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import app.storage.AppPreferences
import app.storage.EncryptedPrefs

class LoginViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    private val repository = UserRepository.instance
    
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState

    private fun handleDeviceTokenResponse(response: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        // The registration result is read but not acted upon
        json["success"]?.jsonPrimitive?.intOrNull
    }

    @Suppress("UNUSED_VARIABLE")
    private fun handleLoginResponse(response: String, appId: String, inputEmail: String, inputPassword: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        val success = json["success"]?.jsonPrimitive?.intOrNull
        if (success == 1) {
            val data = json["data"]?.jsonObject
            // A success reply with no data or no integer reason ends with an empty error text, and
            // nothing is saved.
            val reason = data?.get("reason")?.jsonPrimitive?.intOrNull ?: run {
                mutableState.value = UiState.Error("")
                return
            }
            when (reason) {
                // The user object is read from data.user.user, while access_token is read one
                // level up at data.user.
                100 -> {
                    val user = data["user"]?.jsonObject?.get("user")?.jsonObject
                    val userInfo = parseUser(user)
                    saveUser(userInfo)
                    val authentication = data["authentication"]?.jsonPrimitive?.intOrNull
                    val accessToken = data["user"]?.jsonObject?.get("access_token")?.jsonPrimitive?.content
                    saveAccessToken(accessToken)
                    // Device registration runs synchronously inside this coroutine, so its call
                    // returns before SuccessWithData is emitted.
                    savePredentials(inputEmail, inputPassword)
                    AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, true)
                    val deviceToken = AppPreferences.getInstance(rootActivity).deviceFcm
                    if(!deviceToken.isNullOrBlank())
                        registerDeviceToken(appId, RootActivityImpl.user_data.userId, AppPreferences.getInstance(rootActivity).deviceFcm)
                    // The id is padded the same way as in saveUser; for example, 42 becomes
                    // 0000042. A null user, authentication or token throws here and surfaces as
                    // login's generic error.
                    mutableState.value = UiState.SuccessWithData(AuthResult(
                        authentication = authentication!!,
                        reason = reason,
                        userId = userInfo!!.id.toString().padStart(7, '0'),
                        accessToken = accessToken!!,
                        onetimeToken = ""
                    ))
                }
                // This branch saves only the email. The user id and access token are read flat
                // from data.user and passed on unpadded.
                110 -> {
                    saveEmail(inputEmail)
                    val authentication = data["authentication"]?.jsonPrimitive?.intOrNull
                    val user = data["user"]?.jsonObject
                    val userId = user?.get("user_id")?.jsonPrimitive?.content
                    val accessToken = user?.get("access_token")?.jsonPrimitive?.content
                    mutableState.value = UiState.SuccessWithData(AuthResult(
                        authentication = authentication!!,
                        reason = reason,
                        userId = userId!!,
                        accessToken = accessToken!!,
                        onetimeToken = ""
                    ))
                }
                // No access token is used in this branch; the one-time token is passed on instead.
                // The user id comes from the shared user_data, not from the reply. Registration
                // happens only when both a user id and an FCM token are stored.
                120 -> {
                    saveEmail(inputEmail)
                    val onetimeToken = data["onetime_token"]?.jsonPrimitive?.content
                    val userId = RootActivityImpl.user_data.userId
                    if(!userId.isNullOrBlank()) {
                        val deviceToken = AppPreferences.getInstance(rootActivity).deviceFcm
                        if(!deviceToken.isNullOrBlank())
                            registerDeviceToken(appId, RootActivityImpl.user_data.userId, AppPreferences.getInstance(rootActivity).deviceFcm)
                    }
                    val authentication = data["authentication"]?.jsonPrimitive?.intOrNull
                    mutableState.value = UiState.SuccessWithData(AuthResult(
                        authentication = authentication!!,
                        reason = reason,
                        userId = RootActivityImpl.user_data.userId,
                        accessToken = "",
                        onetimeToken = onetimeToken!!
                    ))
                }
                else -> {
                    // Unknown reasons are reported with their number as the error text.
                    mutableState.value = UiState.Error(reason.toString())
                }
            }
        } else {
            // toString on a JSON string keeps its quotes. A missing message throws, and login's
            // catch handles it.
            mutableState.value = UiState.Error(json["message"]!!.toString())
        }
    }

    /**
     * A null token writes nothing, so any previously stored token stays in place.
     */
    private fun saveAccessToken(accessToken: String?) {
        if(accessToken != null) AppPreferences.getInstance(rootActivity).setAppToken(rootActivity.appId, accessToken)
    }

    /**
     * A malformed registration reply throws inside handleLoginResponse. That turns an otherwise
     * successful login into login's generic error.
     */
    private fun registerDeviceToken(appId: String, userId: String, deviceToken: String) {
        val jsonBody = JSONObject()
        jsonBody.put("app_id", appId)
        jsonBody.put("user_id", userId)
        jsonBody.put("device_token",deviceToken)
        jsonBody.put("platform","android")
        val result = DeviceTokenRepository.getInstance().registerDeviceToken(rootActivity, appId, userId, jsonBody.toString())
        handleDeviceTokenResponse(result)
    }

    private fun saveEmail(email: String) {
        EncryptedPrefs.getInstance(rootActivity).putString("email", email)
    }

    private fun savePredentials(email: String, password: String) {
        EncryptedPrefs.getInstance(rootActivity).putString("email", email)
        EncryptedPrefs.getInstance(rootActivity).putString("password", password)
    }

    /**
     * Unknown keys are ignored so that extra server fields don't break decoding. As a side effect,
     * the decoded user becomes the activity view model's session.
     */
    private fun parseUser(user: kotlinx.serialization.json.JsonObject?): User? {
        if (user == null) return null
        val userModel = Json { ignoreUnknownKeys = true }.decodeFromJsonElement<User>(user)
        rootActivity.viewModel.session = userModel
        return userModel
    }

    /**
     * The padded id and the transfer code go to both the in-memory user_data and AppPreferences,
     * keyed by the activity's app id.
     */
    private fun saveUser(user: User?) {
        user ?: return
        // Member numbers are zero-padded to seven digits
        val userId = user.id.toString().padStart(7, '0')
        RootActivityImpl.user_data.setMemberNumber(userId)
        RootActivityImpl.user_data.setTransferId(user.transfer_id)
        AppPreferences.getInstance(rootActivity).setUserId(rootActivity.appId, userId)
        AppPreferences.getInstance(rootActivity).setTransperCode(rootActivity.appId, user.transfer_id)
    }

    /**
     * userId is added to the body only when it is non-empty, so null and empty values send the
     * same request.
     */
    fun login(appId: String, email: String, password: String, userId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            mutableState.value = UiState.Loading
            try {
                val jsonBody = JSONObject()
                jsonBody.put("email", email)
                jsonBody.put("password", password)
                if (!userId.isNullOrEmpty()) jsonBody.put("user_id", userId)
                val response = repository.login(rootActivity, appId, jsonBody.toString())
                handleLoginResponse(response, appId, email, password)
            } catch (e: Exception) {
                // The exception itself is dropped, so every failure inside the try shows this same
                // text.
                mutableState.value = UiState.Error("Request login error!")
            }
        }
    }

    fun reset() {
        mutableState.value = UiState.Idle
    }

    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(rootActivity) as T
        }
    }
}
