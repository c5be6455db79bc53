/*
 * Loads and updates the user's profile through UserRepository and reports results as UiState on a
 * StateFlow, keeping the last decoded profile in profile. fetchProfile and updateProfile each set
 * Loading inside an IO coroutine, call the repository, and pass the raw JSON string to a handler.
 * A success value of 1 yields SuccessWithData tagged "get_profile" or "update_profile", so one
 * observer can tell which call finished. A failed fetch with code 403 marks the user as logged out
 * and emits Error("403"). Other failures and exceptions emit the matching localized error message,
 * and resetState returns the flow to Idle.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.user.UserAccountData
import app.storage.AppPreferences
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProfileViewModel(private val activity: RootActivityImpl) : ViewModel() {
    /**
     * Only parseProfile sets this, on the IO coroutine. It keeps its previous value when a reply
     * has no profile object, and it is not cleared on failure.
     */
    var profile: UserAccountData? = null
        private set

    private val repository = UserRepository.instance

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState

    private fun launchRequest(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * This decodes with a local Json instance that ignores unknown keys, so extra server fields
     * are skipped. Any decode exception propagates to the catch in fetchProfile.
     */
    private fun parseProfile(profileObject: JsonObject?) {
        profileObject?.let {
            val json = Json {
                ignoreUnknownKeys = true
            }
            profile = json.decodeFromJsonElement<UserAccountData>(it)
        }
    }

    private fun handleGetResponse(response: String, appId: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        val success = json["success"]?.jsonPrimitive?.int == 1

        if (success) {
            // Both data and data.profile are optional, and when either is absent the profile is
            // left as it was while the state still becomes SuccessWithData. The jsonObject
            // accessor throws if either value is present but is not an object.
            val data = json["data"]?.jsonObject
            val profileObject = data?.get("profile")?.jsonObject
            parseProfile(profileObject)
            // The state carries only a tag, so observers read the result from profile, which is
            // assigned before this line.
            _uiState.value = UiState.SuccessWithData("get_profile")
        } else {
            val code = json["code"]?.jsonPrimitive?.int
            if (code == 403) {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                _uiState.value = UiState.Error("403")
            } else {
                _uiState.value = UiState.Error(activity.getString(R.string.error_get_user_profile))
            }
        }
    }

    /**
     * Only success is checked here, so a 403 on update produces the generic update error and
     * leaves the login flag as it was.
     */
    private fun handleUpdateResponse(
        response: String,
        appId: String,
        userId: String,
        profileJson: String,
    ) {
        val json = Json.parseToJsonElement(response).jsonObject
        val success = json["success"]?.jsonPrimitive?.int == 1

        if (success) {
            _uiState.value = UiState.SuccessWithData("update_profile")
        } else {
            _uiState.value =
                UiState.Error(activity.getString(R.string.error_update_user_profile))
        }
    }

    fun fetchProfile(appId: String, userId: String) {
        launchRequest {
            _uiState.value = UiState.Loading
            try {
                val response = repository.fetchProfile(activity, appId, userId)
                handleGetResponse(response, appId)
            } catch (e: Exception) {
                _uiState.value = UiState.Error(activity.getString(R.string.error_get_user_profile))
            }
        }
    }

    fun updateProfile(appId: String, userId: String, profileJson: String) {
        launchRequest {
            // Loading is set inside the coroutine, so it can be emitted after the call returns.
            _uiState.value = UiState.Loading
            try {
                val response = repository.updateProfile(activity, appId, userId, profileJson)
                handleUpdateResponse(response, appId, userId, profileJson)
            } catch (e: Exception) {
                _uiState.value =
                    UiState.Error(activity.getString(R.string.error_update_user_profile))
            }
        }
    }

    fun resetState() {
        _uiState.value = UiState.Idle
    }

    /**
     * The factory ignores modelClass and always returns a ProfileViewModel, so the unchecked cast
     * holds only when that class is requested.
     */
    class Factory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProfileViewModel(activity) as T
        }
    }
}
