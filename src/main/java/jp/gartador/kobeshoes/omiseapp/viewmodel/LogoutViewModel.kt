/*
 * Logs a user out through UserRepository and exposes the outcome as a UiState in a StateFlow.
 * logout switches to an IO thread, sets Loading, and passes the reply to handleLogoutResult. On
 * success, the stored email, password and login flag are cleared. A failure with code 403 clears
 * only the login flag and reports "403", while other failures and exceptions report the localized
 * logout error. resetState returns the flow to Idle for the next attempt.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.storage.AppPreferences
import app.storage.EncryptedPrefs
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

class LogoutViewModel(private val activity: RootActivityImpl) : ViewModel() {

    private val repository = UserRepository.instance
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState

    fun logout(appId: String, userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A StateFlow value may be assigned from any thread, so no switch to the main thread
            // is needed.
            mutableState.value = UiState.Loading
            try {
                val response = repository.logout(activity, appId, userId)
                // Parse errors and a non-numeric success value thrown inside this call land in the
                // catch below.
                handleLogoutResult(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(activity.getString(R.string.error_logout_user))
            }
        }
    }

    private fun handleLogoutResult(response: String) {
        val root = Json.parseToJsonElement(response).jsonObject
        if (root["success"]?.jsonPrimitive?.int == 1) {
            clearSavedLogin()
            mutableState.value = UiState.Success
        } else {
            // Checked only when success is not 1; a missing code falls through to the generic
            // message.
            if (root["code"]?.jsonPrimitive?.int == 403) {
                // Code 403: mark the user as logged out and report the code as the error.
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(activity.getString(R.string.error_logout_user))
            }
        }
    }

    /**
     * Clears both saved credentials and the login flag, so a later launch has nothing to sign in
     * with automatically.
     */
    private fun clearSavedLogin() {
        EncryptedPrefs.getInstance(activity).remove("email")
        EncryptedPrefs.getInstance(activity).remove("password")
        AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
    }

    /**
     * The flow keeps its last value, so a new collector would see the old Success or Error again
     * until this sets Idle.
     */
    fun resetState() { mutableState.value = UiState.Idle }

    /**
     * Ignores modelClass and always builds a LogoutViewModel, so it must only be asked for that
     * type.
     */
    class LogoutViewModelFactory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LogoutViewModel(activity) as T
    }
}
