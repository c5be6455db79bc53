/*
 * Deletes the user's account through UserRepository.cancelUser, then wipes the local data for that
 * user, and reports progress as UiState on a StateFlow. deleteUser sets Loading inside an IO
 * coroutine and passes the raw JSON reply to handleResponse. A success value of 1 runs
 * resetUserData when activity.isBackBlocked is true and clearLocalData otherwise, and both paths
 * end in Success. A code of 403 marks the app user as logged out and emits Error("403"). Any other
 * failure, including a thrown exception, emits the localized delete error, and resetState puts the
 * flow back to Idle.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.AppConfig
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

class DeleteUserViewModel(private val activity: RootActivityImpl) : ViewModel() {
    private val repository = UserRepository.instance

    /**
     * The flow starts Idle and is written from the IO coroutine, which MutableStateFlow permits
     * from any thread.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Passing null skips the completion callbacks, and flush afterwards writes the removal to
     * persistent storage.
     */
    private fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().removeSessionCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * This is the lighter clean-up. For this appId it blanks the values behind setUserId,
     * setTransperCode and setAppToken by writing empty strings, rather than clearing the whole
     * preference store.
     */
    private fun resetUserData() {
        AppPreferences.getInstance(activity).setUserId(activity.appId, "")
        AppPreferences.getInstance(activity).setTransperCode(activity.appId, "")
        AppPreferences.getInstance(activity).setAppToken(activity.appId, "")
        activity.saveInstallTag(activity.appId, "")
        activity.removeCartEntryById(activity.appId)
    }

    private fun clearLocalData() {
        repository.clearUserAnswers()
        AppPreferences.getInstance(activity).clearAll()
        // The member preference file name joins the member id and the appId with an underscore, so
        // "abc" and "7" give "abc_7".
        val wMemberPrefs =
            AppConfig.getInstance().getMemberId() + "_" + activity.appId
        activity.getSharedPreferences(wMemberPrefs, Context.MODE_PRIVATE).edit().clear().apply()
        EncryptedPrefs.getInstance(activity).remove("email")
        EncryptedPrefs.getInstance(activity).remove("password")
        // The token key is scoped per appId, so only this app's stored token is removed.
        val key = "webview_auth_token_${activity.appId}"
        EncryptedPrefs.getInstance(activity).remove(key)
        clearCookies()
    }

    /**
     * The block runs on Dispatchers.IO in viewModelScope, so it is cancelled when the ViewModel is
     * cleared, and each caller catches its own errors.
     */
    private fun launchRequest(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    private fun handleResponse(response: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        // A missing key or any value other than 1 counts as failure. The int accessor throws on a
        // non-numeric value, and deleteUser's catch handles that.
        val success = json["success"]?.jsonPrimitive?.int == 1

        if (success) {
            if (activity.isBackBlocked) {
                resetUserData()
            } else {
                clearLocalData()
            }
            _uiState.value = UiState.Success
        } else {
            val code = json["code"]?.jsonPrimitive?.int
            // Here Error carries the literal "403" instead of localized text, which sets it apart
            // from the other failure results.
            if (code == 403) {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId,false)
                _uiState.value = UiState.Error("403")
            } else {
                _uiState.value = UiState.Error(activity.getString(R.string.error_delete_user))
            }
        }
    }

    fun deleteUser(appId: String, userId: String, note: String) {
        launchRequest {
            _uiState.value = UiState.Loading
            try {
                val response = repository.cancelUser(activity, appId, userId, note)
                handleResponse(response)
            } catch (e: Exception) {
                // Network errors and parse errors both end here, with the same message as a
                // server-side failure.
                _uiState.value = UiState.Error(activity.getString(R.string.error_delete_user))
            }
        }
    }

    fun resetState() {
        _uiState.value = UiState.Idle
    }

    /**
     * The factory ignores modelClass and always builds a DeleteUserViewModel, so the unchecked
     * cast holds only when that class is requested.
     */
    class Factory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeleteUserViewModel(activity) as T
        }
    }
}
