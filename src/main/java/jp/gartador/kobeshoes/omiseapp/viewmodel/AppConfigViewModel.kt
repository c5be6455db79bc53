/*
 * Holds a fetched app configuration and a user's pending answer strings, and reports each
 * request's progress to observers as result/value pairs. fetchAppConfig and submitAnswers both run
 * through launchRequest on an IO thread. Each first posts "Loading", then calls the repository and
 * parses the JSON reply: success == 1 gives a success tag, and anything else gives the reply's
 * message. answerJson and saveAnswerJson must both be set before submitAnswers. After a successful
 * submit, the saveAnswerJson text is stored through the repository and both strings are cleared.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.model.AppConfigData
import app.model.user.User
import entity.UserAnswerEntity
import jp.gartador.kobeshoes.omiseapp.data.repository.UserAnswerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AppConfigViewModel(private val context: Context) : ViewModel() {
    private val repository = UserAnswerRepository.getInstance()
    /**
     * Written only with postValue, because every request block runs on a background thread.
     */
    private val stateLiveData = MutableLiveData<AppConfigState>()
    val state: LiveData<AppConfigState> = stateLiveData

    var config: AppConfigData? = null
        private set
    var session: User? = null
    var answerJson: String? = null
    var saveAnswerJson: String? = null
    /** The id and token of a social sign-in (Facebook, LINE) while its registration runs. */
    var socialId: String? = null
    var socialToken: String? = null
    var selectedIds: MutableSet<Int>? = null
        private set

    /**
     * result is a tag such as "Loading", "Error" or "get_config_success"; value is empty on
     * success or loading, or carries an error text.
     */
    data class AppConfigState(val result: String, val value: String?)

    fun hasConfig() = config != null
    fun clearConfig() { config = null }
    /**
     * False both when no config is loaded and when its userPropertyColumns list is empty.
     */
    fun hasConfigEntries() = config?.userPropertyColumns?.isNotEmpty() == true
    fun isUserInfoEditable() = hasConfigEntries()
    fun designSettings() = config

    fun containsId(id: Int) = selectedIds?.contains(id) ?: false
    /**
     * The set is created on the first add, so until then containsId gives false, isSelectedEmpty
     * gives true, and remove or clear do nothing.
     */
    fun addSelectedId(id: Int) { selectedIds?.add(id) ?: run { selectedIds = mutableSetOf(id) } }
    fun removeSelectedId(id: Int) { selectedIds?.remove(id) }
    fun clearSelectedIds() { selectedIds?.clear() }
    fun isSelectedEmpty() = selectedIds.isNullOrEmpty()

    fun clearAnswers() { answerJson = null; saveAnswerJson = null }

    fun fetchAppConfig(appId: String) = launchRequest {
        stateLiveData.postValue(AppConfigState("Loading", ""))
        try {
            val response = repository.fetchConfig(context, appId)
            handleConfigResult(response)
        } catch (e: Exception) {
            stateLiveData.postValue(AppConfigState("Error", "Request app config error!"))
        }
    }

    fun submitAnswers(appId: String, userId: String) {
        val answers = answerJson; val saveAnswers = saveAnswerJson
        // If either string is null or blank, this returns without posting any state, so observers
        // never see "Loading".
        if (answers.isNullOrBlank() || saveAnswers.isNullOrBlank()) return
        updateUserQuestion(appId, userId, answers, saveAnswers)
    }

    private fun updateUserQuestion(
        appId: String, userId: String, answers: String, saveAnswers: String
    ) = launchRequest {
        stateLiveData.postValue(AppConfigState("Loading", ""))
        try {
            // Only answers goes to the server; saveAnswers is held back for the local save after
            // success.
            val response = repository.submitAnswer(context, appId, userId, answers)
            handleUpdateResult(response, appId, userId, saveAnswers)
        } catch (e: Exception) {
            stateLiveData.postValue(AppConfigState("Error", "Request update user question error!"))
        }
    }

    private fun handleConfigResult(response: String) {
        // Malformed JSON or a non-object reply throws here, and fetchAppConfig's catch turns that
        // into the generic "Error" state.
        val root = Json.parseToJsonElement(response).jsonObject
        // A missing success key yields null and takes the error branch, while a non-numeric value
        // throws and reaches the caller's catch.
        if (root["success"]?.jsonPrimitive?.int == 1) {
            parseConfig(root["data"]?.jsonObject)
            stateLiveData.postValue(AppConfigState("get_config_success", ""))
        } else {
            stateLiveData.postValue(AppConfigState("get_config_error", root["message"]!!.toString()))
        }
    }

    private fun parseConfig(data: JsonObject?) {
        // With no data object, the previous config is kept, yet get_config_success is still
        // posted.
        data ?: return
        // ignoreUnknownKeys lets the reply carry fields that AppConfigData does not declare
        // without failing the decode.
        config = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(AppConfigData.serializer(), data)
    }

    private fun handleUpdateResult(response: String, appId: String, userId: String, saveAnswers: String) {
        val root = Json.parseToJsonElement(response).jsonObject
        if (root["success"]?.jsonPrimitive?.int == 1) {
            // appId and userId must be decimal integers; for example, "12a" throws here, and
            // updateUserQuestion's catch reports it as an update error.
            repository.saveAnswer(UserAnswerEntity(userId.toInt(), appId.toInt(), saveAnswers))
            // After clearing, a later submitAnswers returns early until both strings are set
            // again.
            clearAnswers()
            stateLiveData.postValue(AppConfigState("update_answer_success", ""))
        } else {
            stateLiveData.postValue(AppConfigState("update_answer_error", root["message"]!!.toString()))
        }
    }

    private fun launchRequest(block: suspend () -> Unit) {
        // Bound to viewModelScope, so a request still running is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Ignores modelClass and always builds an AppConfigViewModel, so it must only be asked for
     * that type.
     */
    class AppConfigViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AppConfigViewModel(context) as T
    }
}
