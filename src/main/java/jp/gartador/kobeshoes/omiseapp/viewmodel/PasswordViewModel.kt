/*
 * Handles three password flows, each launched on the IO dispatcher: an update after a reset,
 * publishing a reset, and an update with an access token. Each sets state to Loading, calls the
 * matching UserRepository method with a caller-built JSON parameter string, and passes the JSON
 * reply to a handler that checks success first, then code. Both update flows store the new
 * password in EncryptedPrefs only on success. A 403 code in any flow marks the app user as logged
 * out in AppPreferences and reports Error("403"). Exceptions from the call or the parse become
 * Error with a localized message.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppPreferences
import app.storage.EncryptedPrefs

class PasswordViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {

    private val repository: UserRepository = UserRepository.instance

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    /**
     * Reads the same key that savePassword writes.
     */
    fun getPassword(): String {
        return EncryptedPrefs.getInstance(rootActivity).getString("password")
    }

    fun resetState() { _state.value = UiState.Idle }

    /**
     * Called only after the server reports success, so a rejected or failed request leaves the
     * stored password unchanged.
     */
    private fun savePassword(password: String) {
        EncryptedPrefs.getInstance(rootActivity).putString("password", password)
    }

    private fun launchRequest(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Success equal to 1 wins even if a code is present, and only then is code 403 checked;
     * anything else, including a missing success field, gets the generic update error. For
     * example, {"success":0,"code":403} gives Error("403"). jsonObject throws if the reply is not
     * an object, and int throws if a field is not an integer; both reach the caller's catch.
     */
    private fun handleUpdateResponse(response: String, password: String) {
        val root = Json.parseToJsonElement(response)
        val successPrim = root.jsonObject["success"]?.jsonPrimitive
        if (successPrim?.int == 1) {
            savePassword(password)
            _state.value = UiState.Success
            return
        }
        val codePrim = root.jsonObject["code"]?.jsonPrimitive
        if (codePrim?.int == 403) {
            // Session rejected by the server: clear the stored login state
            AppPreferences.getInstance(rootActivity)
                .setAppUserLogin(rootActivity.appId, false)
            // The literal "403" rather than a localized message lets an observer tell a session
            // rejection apart from other errors.
            _state.value = UiState.Error("403")
            return
        }
        _state.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
    }

    /**
     * Checks in the same order as handleUpdateResponse but has no password to store on success,
     * and falls back to the reset-specific message.
     */
    private fun handleResetResponse(response: String) {
        val root = Json.parseToJsonElement(response)
        val successPrim = root.jsonObject["success"]?.jsonPrimitive
        if (successPrim?.int == 1) {
            _state.value = UiState.Success
            return
        }
        val codePrim = root.jsonObject["code"]?.jsonPrimitive
        if (codePrim?.int == 403) {
            // Session rejected by the server: clear the stored login state
            AppPreferences.getInstance(rootActivity)
                .setAppUserLogin(rootActivity.appId, false)
            _state.value = UiState.Error("403")
            return
        }
        _state.value = UiState.Error(rootActivity.getString(R.string.error_reset_password))
    }

    /**
     * Behaves like handleUpdateResponse for the token flow; for example, {"success":1} saves the
     * password and sets Success, while {"code":500} sets the update-password error.
     */
    private fun handleTokenUpdateResponse(response: String, password: String) {
        val root = Json.parseToJsonElement(response)
        val successPrim = root.jsonObject["success"]?.jsonPrimitive
        if (successPrim?.int == 1) {
            savePassword(password)
            _state.value = UiState.Success
            return
        }
        val codePrim = root.jsonObject["code"]?.jsonPrimitive
        if (codePrim?.int == 403) {
            // Session rejected by the server: clear the stored login state
            AppPreferences.getInstance(rootActivity)
                .setAppUserLogin(rootActivity.appId, false)
            _state.value = UiState.Error("403")
            return
        }
        _state.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
    }

    /**
     * The server receives only parameterJson, while password is used only for the local save on
     * success, so the caller must keep the two consistent.
     */
    fun updatePasswordReset(appId: String, userId: String, password: String, parameterJson: String) {
        launchRequest {
            _state.value = UiState.Loading
            try {
                val response = repository.updatePasswordReset(rootActivity, appId, userId, parameterJson)
                handleUpdateResponse(response, password)
            } catch (e: Exception) {
                // This catch covers both the repository call and the handler, so malformed JSON
                // also reports the update error.
                _state.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    /**
     * Takes no password, so a successful reset leaves EncryptedPrefs unchanged.
     */
    fun publishPasswordReset(appId: String, userId: String, parameterJson: String) {
        launchRequest {
            _state.value = UiState.Loading
            try {
                val response = repository.publishPasswordReset(rootActivity, appId, userId, parameterJson)
                handleResetResponse(response)
            } catch (e: Exception) {
                _state.value = UiState.Error(rootActivity.getString(R.string.error_reset_password))
            }
        }
    }

    /**
     * accessToken goes only to the repository; as in updatePasswordReset, the stored password
     * comes from the password argument, not from parameterJson.
     */
    fun updatePassword(appId: String, userId: String, accessToken: String, password: String, parameterJson: String) {
        launchRequest {
            _state.value = UiState.Loading
            try {
                val response = repository.updatePassword(rootActivity, appId, userId, accessToken, parameterJson)
                handleTokenUpdateResponse(response, password)
            } catch (e: Exception) {
                _state.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    /**
     * Always returns a PasswordViewModel whatever modelClass is asked for, so the unchecked cast
     * only holds where that type is requested.
     */
    class PasswordViewModelFactory(
        private val rootActivity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PasswordViewModel(rootActivity) as T
        }
    }
}
