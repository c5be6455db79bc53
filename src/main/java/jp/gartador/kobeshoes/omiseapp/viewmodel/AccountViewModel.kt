/*
 * Drives account sign-up, activation and code-republishing for the UI, exposing progress through
 * one state flow. Each public action sets Loading, calls a UserRepository endpoint on a background
 * coroutine, and reads the JSON reply to end in Success, SuccessWithData or Error. Sign-up takes
 * one of two paths. When shops are selected, the app is registered first and the returned user is
 * stored. The account is then created, and any pending question answers are submitted afterwards.
 * The login result is saved to RootActivityImpl.user_data and AppPreferences, keyed by app id,
 * before navigation.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.DeviceTokenRepository
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import entity.UserAnswerEntity
import app.storage.AppPreferences
import app.model.user.UserAnswerData
import app.model.AppConfig

/**
 * Needs the RootActivityImpl for strings, navigation, preferences and the shared selection and
 * answer view model, so it is built through Factory below.
 */
class AccountViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    /**
     * Starts Idle; every action overwrites it, and reset() returns it to Idle so a consumed
     * Success or Error is not handled twice.
     */
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState

    // Returns the first server message for the email or user id field, if any.
    private fun errorMessage(element: JsonElement?): String {
        if (element != null) {
            if (element.jsonObject.containsKey("email")) {
                val emailsArray = element.jsonObject["email"]!!.jsonArray
                return emailsArray[0].jsonPrimitive.content
            }
            if (element.jsonObject.containsKey("user_id")) {
                val userIdArray = element.jsonObject["user_id"]!!.jsonArray
                return userIdArray[0].jsonPrimitive.content
            }
        }
        // Used when no element is given or it has neither key. Given {"email":["taken"]} the
        // result is "taken", because the email key is checked before user_id.
        return rootActivity.getString(R.string.error_register_signup)
    }

    private val repository = UserRepository.instance

    private fun parseSuccess(response: String): Boolean {
        // A reply of {"success":1} gives true. A missing key gives null, which is not 1, so false.
        // A non-integer value throws, and the calling coroutine's catch then reports Error.
        return Json.parseToJsonElement(response).jsonObject["success"]?.jsonPrimitive?.int == 1
    }

    private fun saveUserData(data: JsonObject?, appId: String) {
        if (data != null) {
            val json = Json { ignoreUnknownKeys = true }
            val userAnswerData = json.decodeFromJsonElement<UserAnswerData>(data)
            // Pads short ids to seven digits, so "123" becomes "0000123"; ids of seven or more
            // characters stay unchanged.
            val id = userAnswerData.id.padStart(7, '0')

            RootActivityImpl.user_data.setUserId(id)

            // The padded id and token are stored per app id, so several apps keep separate logins.
            AppPreferences.getInstance(rootActivity).setUserId(appId, id)
            AppPreferences.getInstance(rootActivity).setAppToken(appId, userAnswerData.token)
            // Navigation happens here, before any pending answers are submitted by
            // handleLoginResponse.
            rootActivity.navigate(appId, "USER_SIGNUP", null)
        }
    }

    fun verifyUserIdAndCallback(appId: String, userId: String, verificationCode: String) {
        // Reports SuccessWithData("activate") when the activateEmail reply has success 1. A failed
        // reply or an exception reports the activation error string.
        launch {
            mutableState.value = UiState.Loading
            try {
                val response = repository.activateEmail(rootActivity, appId, userId, verificationCode)
                onActivateAccountResponse(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_activate))
            }
        }
    }

    private fun onActivateAccountResponse(response: String) {
        val isSuccess = parseSuccess(response)
        if (isSuccess) {
            mutableState.value = UiState.SuccessWithData("activate")
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_activate))
        }
    }

    /**
     * Uses the activateSignUp endpoint but ends in the same states as verifyUserIdAndCallback, so
     * the UI cannot tell the two apart from the state alone.
     */
    fun activateAccount(appId: String, userId: String, verificationCode: String) {
        launch {
            mutableState.value = UiState.Loading
            try {
                val response = repository.activateSignUp(rootActivity, appId, userId, verificationCode)
                onResendActivationResponse(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_activate))
            }
        }
    }

    private fun onResendActivationResponse(response: String) {
        val isSuccess = parseSuccess(response)
        if (isSuccess) {
            mutableState.value = UiState.SuccessWithData("activate")
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_activate))
        }
    }

    private fun onRepublishResponse(response: String) {
        val isSuccess = parseSuccess(response)
        if (isSuccess) {
            mutableState.value = UiState.SuccessWithData("republish")
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_republish_code))
        }
    }

    /**
     * Chooses the route from the shared shop selection. A non-empty selection drops the passed
     * userId, because signUpNewUser gets a fresh one from app registration.
     */
    fun signUp(
        appId: String,
        userId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        // With shops selected the app is registered first, then the user signs up
        if (!rootActivity.viewModel.isSelectedEmpty()) {
            signUpNewUser(appId, email, password, gender, zipCode, birthday, appVersion, deviceType, deviceId, pushDeviceIdFcm)
        } else {
            signUpWithUser(appId, userId, email, password, gender, zipCode, birthday, appVersion, deviceType, deviceId, pushDeviceIdFcm)
        }
    }

    /**
     * Calls republishSignUp. The sibling resendCode calls republishEmail, yet both end in
     * SuccessWithData("republish") or the republish error string.
     */
    fun republishCode(appId: String, userId: String) {
        launch {
            mutableState.value = UiState.Loading
            try {
                val response = repository.republishSignUp(rootActivity, appId, userId)
                onRepublishCodeResponse(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_republish_code))
            }
        }
    }

    private fun onRepublishCodeResponse(response: String) {
        val isSuccess = parseSuccess(response)
        if (isSuccess) {
            mutableState.value = UiState.SuccessWithData("republish")
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_republish_code))
        }
    }

    fun resendCode(appId: String, userId: String) {
        launch {
            mutableState.value = UiState.Loading
            try {
                val response = repository.republishEmail(rootActivity, appId, userId)
                onRepublishResponse(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_republish_code))
            }
        }
    }

    private fun signUpWithUser(
        appId: String,
        userId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        // Runs as its own coroutine, so when signUpNewUser calls it, Loading is set again and this
        // request runs separately from the registration.
        launch {
            mutableState.value = UiState.Loading
            try {
                val jsonObject = JSONObject()
                jsonObject.put("app_id", appId)
                // An empty userId leaves the user_id key out of the body entirely rather than
                // sending an empty value.
                if (userId.isNotEmpty()) {
                    jsonObject.put("user_id", userId)
                }
                jsonObject.put("email", email)
                jsonObject.put("password", password)
                jsonObject.put("gender", gender)
                jsonObject.put("zip_code", zipCode)
                jsonObject.put("birthday", birthday)
                jsonObject.put("app_version", appVersion)
                jsonObject.put("device_type", deviceType)
                jsonObject.put("device_id", deviceId)
                jsonObject.put("push_device_id_fcm", pushDeviceIdFcm)
                
                // Any exception here, including a parse failure inside handleLoginResponse, is
                // caught below and shown as the generic sign-up error.
                val response = repository.signUp(rootActivity, appId, userId, jsonObject.toString())
                handleLoginResponse(response, appId)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    private fun signUpNewUser(
        appId: String,
        email: String,
        password: String,
        gender: String,
        zipCode: String,
        birthday: String,
        appVersion: String,
        deviceType: String,
        deviceId: String,
        pushDeviceIdFcm: String
    ) {
        launch {
            mutableState.value = UiState.Loading
            try {
                // Form parameters for app registration; combined_app is taken from the global
                // AppConfig at call time.
                val params = mutableMapOf<String, String>()
                params["apps_id"] = appId
                params["device_id"] = deviceId
                params["device_type"] = deviceType
                params["app_version"] = appVersion
                params["combined_app"] = AppConfig.getInstance().getCombinedApp().toString()
                params["push_device_id_fcm"] = pushDeviceIdFcm
                val selectedIds = rootActivity.viewModel.selectedIds!!
                // Each selected shop becomes an indexed key, so two selections give shops_id[0]
                // and shops_id[1] in the set's iteration order.
                for (index in 0 until selectedIds.size) {
                    params["shops_id[$index]"] = rootActivity.viewModel.selectedIds!!.elementAt(index).toString()
                }
                val response = repository.registerApp(rootActivity, appId, params)
                // The callback runs only for a non-blank response; a blank one makes
                // saveUserDataCallback report Error itself.
                saveUserDataCallback(response) { isRegistered ->
                    if (isRegistered) {
                        // The selection is cleared only after a user id was obtained, so a failed
                        // registration keeps the shops for a retry.
                        rootActivity.viewModel.clearSelectedIds()
                        val userId = RootActivityImpl.user_data.userId
                        AppPreferences.getInstance(rootActivity).setUserId(appId, RootActivityImpl.user_data.userId)
                        AppPreferences.getInstance(rootActivity).setTransperCode(appId, RootActivityImpl.user_data.getCode())
                        AppPreferences.getInstance(rootActivity).setAppToken(appId, RootActivityImpl.user_data.getToken())
                        val deviceFcm = AppPreferences.getInstance(rootActivity).getDeviceFcm()
                        // The device token is registered only if an FCM id was saved earlier. Note
                        // that the pushDeviceIdFcm argument is what gets sent, not the stored
                        // value.
                        if (!deviceFcm.isNullOrBlank()) {
                            registerDevice(appId, userId, pushDeviceIdFcm)
                        }
                        // Continues with the id from registration, which handleLoginResponse later
                        // replaces with the padded id from the sign-up reply.
                        signUpWithUser(appId, userId, email, password, gender, zipCode, birthday, appVersion, deviceType, deviceId, pushDeviceIdFcm)
                    } else {
                        mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
                    }
                }
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    // Stores the registration response and reports whether a user id was obtained.
    private fun saveUserDataCallback(response: String?, callback: (Boolean) -> Unit) {
        // Parsing fills the shared RootActivityImpl.user_data, so later reads of userId, code and
        // token see this response.
        if (!response.isNullOrBlank()) {
            RootActivityImpl.user_data.parse(response)
            val userId: CharSequence? = RootActivityImpl.user_data.userId
            callback(!userId.isNullOrEmpty())
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
        }
    }

    private fun onSignUpResponse(response: String, appId: String, userId: String, answerJson: String) {
        val isSuccess = parseSuccess(response)
        if (isSuccess) {
            // Both ids must be numeric strings: "0000123".toInt() gives 123, while a non-numeric
            // id throws, and submitAnswers' catch reports Error.
            repository.saveUserAnswer(UserAnswerEntity(userId.toInt(), appId.toInt(), answerJson))
            // Answers are cleared only after a successful submit, so a failure keeps them for
            // another attempt.
            rootActivity.viewModel.clearAnswers()
            mutableState.value = UiState.Success
        } else {
            mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
        }
    }

    private fun registerDevice(appId: String, userId: String, pushDeviceIdFcm: String) {
        // Runs synchronously inside signUpNewUser's coroutine. Its reply does not change the flow,
        // but an exception still ends sign-up with Error.
        val jsonObject = JSONObject()
        jsonObject.put("app_id", appId)
        jsonObject.put("user_id", userId)
        jsonObject.put("device_token", pushDeviceIdFcm)
        jsonObject.put("platform", "android")
        
        val deviceRepository = DeviceTokenRepository.getInstance()
        val response = deviceRepository.registerDeviceToken(rootActivity, appId, userId, jsonObject.toString())
        parseSuccess(response)
    }

    private fun handleLoginResponse(response: String, appId: String) {
        val jsonObject = Json.parseToJsonElement(response).jsonObject
        val success = jsonObject["success"]
        // A missing success key, or any value other than 1, falls to the error branch.
        if (success != null && success.jsonPrimitive.int == 1) {
            saveUserData(jsonObject["data"]?.jsonObject, appId)
            val answerJson = rootActivity.viewModel.answerJson
            val saveAnswerJson = rootActivity.viewModel.saveAnswerJson
            // Pending question answers are submitted once the user exists
            if (answerJson.isNullOrBlank() || saveAnswerJson.isNullOrBlank()) {
                mutableState.value = UiState.Success
            } else {
                // Reads the id that saveUserData just stored, so it is the padded form, for
                // example "0000123".
                val id = RootActivityImpl.user_data.userId
                submitAnswers(appId, id, answerJson, saveAnswerJson)
            }
        } else {
            // The server's message object is turned into the first email or user_id message, or
            // the generic sign-up text.
            mutableState.value = UiState.Error(errorMessage(jsonObject["message"]!!))
        }
    }

    private fun submitAnswers(appId: String, userId: String, answerJson: String, saveAnswerJson: String) {
        launch {
            mutableState.value = UiState.Loading
            try {
                val response = repository.updateFreeQuestion(rootActivity, appId, userId, answerJson)
                onSignUpResponse(response, appId, userId, saveAnswerJson)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_register_signup))
            }
        }
    }

    fun reset() {
        mutableState.value = UiState.Idle
    }

    /**
     * Every action runs on Dispatchers.IO within viewModelScope, so all requests are cancelled
     * when the ViewModel is cleared, and state is updated from background threads.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds an AccountViewModel around the stored activity.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AccountViewModel(rootActivity) as T
        }
    }
}
