/*
 * Sends an email change request and exposes its progress as a state flow for the UI to observe.
 * updateEmail sets the state to Loading, calls the user repository on the IO dispatcher, and hands
 * the reply to handleResponse, which sets Success or Error. A thrown exception also ends in Error.
 * reset returns the state to Idle so the model can be used for another attempt.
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
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppPreferences

class EmailUpdateViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {
    
    private val repository = UserRepository.instance
    
    /**
     * Starts Idle. Only this class writes it; observers get the read-only view below.
     */
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState
    
    /**
     * success is read as an integer, so a missing or non-numeric value counts as failure. A reply
     * that is not a JSON object throws, and updateEmail's catch turns that into the localized
     * error.
     */
    private fun handleResponse(response: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        val success = json["success"]?.jsonPrimitive?.intOrNull
        
        if (success == 1) {
            mutableState.value = UiState.Success
        } else {
            // A 403 marks the user as logged out
            val code = json["code"]?.jsonPrimitive?.intOrNull
            if (code == 403) {
                AppPreferences.getInstance(rootActivity).setAppUserLogin(rootActivity.appId, false)
                // The literal "403" lets the observer tell a logout apart from other failures,
                // which carry the localized message instead.
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(
                    rootActivity.getString(R.string.error_update_email))
            }
        }
    }
    
    fun updateEmail(appId: String, userId: String, email: String) {
        // The repository call blocks, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // This runs on the IO thread, which is allowed because MutableStateFlow accepts writes
            // from any thread.
            mutableState.value = UiState.Loading
            
            try {
                val response = repository.updateEmail(
                    appContext = rootActivity,
                    appId = appId,
                    userId = userId,
                    email = email
                )
                handleResponse(response)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(
                    rootActivity.getString(R.string.error_update_email))
            }
        }
    }
    
    fun reset() {
        mutableState.value = UiState.Idle
    }
    
    /**
     * Gives ViewModelProvider a way to build the model with the activity it needs. modelClass is
     * ignored, so it always returns an EmailUpdateViewModel.
     */
    class Factory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return EmailUpdateViewModel(rootActivity) as T
        }
    }
}
