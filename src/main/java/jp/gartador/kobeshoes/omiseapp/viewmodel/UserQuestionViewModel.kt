/*
 * Loads, updates and stores a user's question answers, publishing progress as UiState on stateFlow
 * with the tag strings "get_answers", "not_get_answers" and "update_answers". Answers come from
 * JSON strings held on the activity's appViewModel, from an entity stored through the repository,
 * or from the API. A successful API fetch is written back through the repository, so later
 * loadAnswers calls find that entity and skip the network. Every JSON answer array passes through
 * buildAnswerList, which replaces the public answers property. A 403 reply clears the login flag
 * for activity.appId and emits Error("403").
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.model.Answer
import app.data.model.AnswerSet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppPreferences
import entity.UserAnswerEntity
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ユーザー回答ViewModel。
 *
 * UserRepository を活用してユーザー回答の取得・更新・ローカル保存を管理する。
 */
class UserQuestionViewModel(private val activity: RootActivityImpl) : ViewModel() {

    private val repository = UserRepository.instance

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val stateFlow: StateFlow<UiState> = _state

    /** ビルドした回答リスト。 */
    var answers: AnswerSet? = null
        /**
         * Changed only by buildAnswerList, and only when it receives a non-null array. Otherwise
         * the previous AnswerSet stays.
         */
        private set

    /**
     * 保存済みの回答を読み込む。
     */
    fun fetchSavedAnswers() {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = UiState.Loading
            try {
                val answerJson = activity.appViewModel.answerJson
                val saveAnswerJson = activity.appViewModel.saveAnswerJson

                // Both strings must be non-blank, but only saveAnswerJson is parsed. answerJson
                // only acts as a gate.
                if (!answerJson.isNullOrBlank() && !saveAnswerJson.isNullOrBlank()) {
                    // saveAnswerJson must hold a JSON array. Any other shape throws here and ends
                    // in the Error below.
                    buildAnswerList(Json.parseToJsonElement(saveAnswerJson).jsonArray)
                    _state.value = UiState.SuccessWithData("get_answers")
                } else {
                    _state.value = UiState.SuccessWithData("not_get_answers")
                }
            } catch (e: Exception) {
                _state.value = UiState.Error(activity.getString(R.string.error_get_user_question))
            }
        }
    }

    /**
     * ユーザー回答を取得する。
     * 1. ローカル保存済みチェック → 2. 成功
     * 2. なければ → API 取得 → レスポンスを直接処理（state に成功を設定）
     *
     * @param appId   アプリID
     * @param userId  ユーザーID
     */
    fun loadAnswers(appId: String, userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = UiState.Loading

            try {
                // 1. まずローカル保存済みを確認
                val entity = repository.getUserAnswerFlow(userId).first()
                if (entity != null) {
                    // A stored entity whose answers is null throws here. The catch then reports an
                    // error instead of falling back to the API.
                    buildAnswerList(Json.parseToJsonElement(entity.answers!!).jsonArray)
                    _state.value = UiState.SuccessWithData("get_answers")
                    return@launch
                }

                // 2. 保存なし → API 取得
                val response = repository.fetchFreeQuestion(activity, appId, userId)

                //（response）取得回答
                processAnswerResponse(response, appId, userId)

            } catch (e: Exception) {
                _state.value = UiState.Error(activity.getString(R.string.error_get_user_question))
            }
        }
    }

    /**
     * ユーザー回答を更新する。
     * 1. API → 2. 成功 → 3. ローカル保存 → 4. 成功
     *
     * @param appId          アプリID
     * @param userId         ユーザーID
     * @param answerJson     送信回答の JSON 文字列
     * @param saveAnswerJson ローカル保存する回答の JSON 文字列
     */
    fun updateAnswers(appId: String, userId: String, answerJson: String, saveAnswerJson: String) {
        viewModelScope.launch(Dispatchers.IO) {
            _state.value = UiState.Loading

            try {
                val response = repository.updateFreeQuestion(activity, appId, userId, answerJson)
                processUpdateResponse(response, appId, userId, saveAnswerJson)

            } catch (e: Exception) {
                _state.value = UiState.Error(activity.getString(R.string.error_update_user_question))
            }
        }
    }

    /**
     * UIをIdle状態へリセットする。
     */
    fun reset() {
        _state.value = UiState.Idle
    }


    //----------------------
    // 内部処理
    //----------------------

    /**
     * 回答取得APIレスポンスを処理する。
     */
    private fun processAnswerResponse(responseJson: String, appId: String, userId: String) {
        val json = Json.parseToJsonElement(responseJson)
        val isSuccess = json.jsonObject["success"]?.jsonPrimitive?.int == 1

        // （success:1）回答あり→次画面へ
        if (isSuccess) {
            val dataObj = json.jsonObject["data"]?.jsonObject
            // When "data" or "answer" is missing, this is null. In that case nothing is built or
            // saved, yet "get_answers" is still emitted and answers keeps its old value.
            val answerArray: JsonArray? = dataObj?.get("answer")?.jsonArray

            // 回答リストに変換
            // ローカル保存
            // 成功：次画面
            buildAnswerList(answerArray)
            saveAnswers(appId, userId, answerArray)
            _state.value = UiState.SuccessWithData("get_answers")

        } else {
            // （success）エラー表示
        //   - 失敗：エラーメッセージ表示
        //   - 403：ログアウト処理

            val code = json.jsonObject["code"]?.jsonPrimitive?.int
            if (code == 403) {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                // A failure reply without "message" throws here. The catch in loadAnswers then
                // replaces it with the generic resource message.
                val msg = json.jsonObject["message"]!!.toString()
                _state.value = UiState.Error(msg)
            }
        }
    }

    /**
     * 回答更新APIレスポンスを処理する。
     *  - 成功：ローカル保存 → 次画面
     *  - 失敗：エラーメッセージ表示
     *  - 403：ログアウト処理
     */
    private fun processUpdateResponse(responseJson: String, appId: String, userId: String, saveAnswerJson: String) {
        val json = Json.parseToJsonElement(responseJson)
        val isSuccess = json.jsonObject["success"]?.jsonPrimitive?.int == 1

        if (isSuccess) {
            // 成功：ローカル保存 を　成功をセット
            repository.saveUserAnswer(
                UserAnswerEntity(userId.toInt(), appId.toInt(), saveAnswerJson)
            )
            _state.value = UiState.SuccessWithData("update_answers")

        } else {
            // 失敗：エラー処理
            val code = json.jsonObject["code"]?.jsonPrimitive?.int
            if (code == 403) {
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                _state.value = UiState.Error(activity.getString(R.string.error_update_user_question))
            }
        }
    }

    //----------------------
    // ローカル回答データ処理
    //----------------------

    /**
     * 回答データをローカルへ保存する。
     */
    private fun saveAnswers(appId: String, userId: String, answerArray: JsonArray?) {
        // A null array saves nothing.
        answerArray?.let {
            repository.saveUserAnswer(UserAnswerEntity(userId.toInt(), appId.toInt(), answers = it.toString()))
        }
    }

    /**
     * 取得した回答データを AnswerSet に変換する。
     * @param answerArray JsonArray形式
     */
    private fun buildAnswerList(answerArray: JsonArray?) {
        answerArray?.let {
            val answerSet = AnswerSet()
            answers = answerSet
            val answersList = mutableListOf<Answer>()

            for (i in 0 until it.size) {
                val ansObj = it.get(i)
                // Each element must be an object with an integer question_id; otherwise the whole
                // build throws.
                val questionId = ansObj.jsonObject["question_id"]!!.jsonPrimitive.int
                val valueElement = ansObj.jsonObject["value"]
                // An array value becomes Array<String> of the element contents, and anything else
                // becomes its primitive content. For example, {"question_id":3,"value":["a","b"]}
                // gives Answer(3, ["a","b"]), while "value":5 gives Answer(id, "5").
                val value: Any = if (valueElement is JsonArray) {
                    val select = valueElement.jsonArray
                    Array(select.size) { index -> select.get(index).jsonPrimitive.content }
                } else {
                    valueElement!!.jsonPrimitive.content
                }
                answersList.add(Answer(questionId, value))
            }

            // Answer へ詰替
            answerSet.answers = answersList
        }
    }

    // 回答データをAppViewModelに保存
    fun saveAnswersToPrefs(updateAnswerJson: String, saveAnswerJson: String) {
        // Writes the two strings that fetchSavedAnswers reads back, directly on the caller's
        // thread with no state change.
        activity.appViewModel.answerJson = updateAnswerJson
        activity.appViewModel.saveAnswerJson = saveAnswerJson
    }

    //----------------------
    // Factory
    //----------------------
    class Factory(private val activity: RootActivityImpl) :
        ViewModelProvider.NewInstanceFactory() {
        /**
         * Like the other factory, this ignores modelClass and always returns a
         * UserQuestionViewModel through an unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            UserQuestionViewModel(activity) as T
    }
}
