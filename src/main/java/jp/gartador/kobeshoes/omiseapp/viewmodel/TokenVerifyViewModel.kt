/*
 * Checks whether the signed-in user's auth token is still valid and publishes the outcome as
 * UiState values on stateFlow. verifyToken first reads the stored login flag and only calls the
 * repository when that flag is set. handleVerifyResponse then maps the JSON reply to
 * SuccessWithData(true or false). Some failure replies also clear the stored login flag.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppPreferences
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * トークン検証状態を管理するViewModel。
 *
 * UserRepository を活用して認証トークンの検証を行う。
 */
class TokenVerifyViewModel(private val activity: RootActivityImpl) : ViewModel() {

    private val repository = UserRepository.instance

    /**
     * Starts as Idle. stateFlow is the read-only view of this same flow, so reset and every verify
     * step are seen by collectors.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val stateFlow: StateFlow<UiState> = _state

    /**
     * トークン検証 API レスポンスを UiState に変換する。
     *
     * - 成功  : UiState.SuccessWithData(result の値)
     * - result なし : ログイン状態を解除し UiState.SuccessWithData(false)
     * - 失敗  : UiState.SuccessWithData(false)（403 ならログイン状態を解除）
     */
    private fun handleVerifyResponse(responseJson: String) {
        val json = Json.parseToJsonElement(responseJson)
        // Is true only when "success" is the integer 1. A missing key gives null, which counts as
        // failure. A non-integer value throws, and verifyToken's catch turns that into Error.
        val isSuccess = json.jsonObject["success"]?.jsonPrimitive?.int == 1

        if (isSuccess) {
            val dataObj = json.jsonObject["data"]?.jsonObject
            // booleanOrNull yields null both when "result" is absent and when it is not a boolean,
            // so both cases take the logout branch below.
            val result = dataObj?.get("result")?.jsonPrimitive?.booleanOrNull
            if(result != null){
                // （result)トークン検証フラグ
                _state.value = UiState.SuccessWithData(result)
            } else {
                // result なし：ログイン状態を解除
                AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
                _state.value = UiState.SuccessWithData(false)
            }
        } else {
            // 失敗
            val code = json.jsonObject["code"]?.jsonPrimitive?.int
            // Only code 403 clears the login flag. Any other failure code, or a missing code,
            // keeps the user logged in but still reports false.
            if (code == 403) {
              // ログアウト処理
              // -  ログイン情報削除
              AppPreferences.getInstance(activity).setAppUserLogin(activity.appId, false)
            }
            _state.value = UiState.SuccessWithData(false)
        }
    }

    /**
     * トークン検証を実行する（レスポンスを直接処理する方式）。
     *
     * @param appId アプリID
     * @param userId ユーザーID
     */
    fun verifyToken(appId: String, userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Checks the flag for activity.appId, not for the appId argument passed to the
            // request.
            val isLogin = AppPreferences.getInstance(activity).isAppUserLogin(activity.appId)
            // 未ログイン
            if (!isLogin) {
                // A logged-out user gets false right away, with no Loading state and no network
                // call.
                _state.value = UiState.SuccessWithData(false)
                return@launch
            }

            _state.value = UiState.Loading

            // API（トークン検証）
            try {
                val response = repository.fetchAuthToken(activity, appId, userId )
                handleVerifyResponse(response)
            } catch (e: Exception) {
                // Covers both the request and the parsing in handleVerifyResponse. Any exception
                // becomes this fixed message.
                _state.value = UiState.Error("Request verify token error!")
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
    // Factory
    //----------------------
    /**
     * RootActivityImpl を渡して生成するFactory。
     */
    class Factory(private val activity: RootActivityImpl) :
            ViewModelProvider.NewInstanceFactory() {
        /**
         * modelClass is ignored. The factory always builds a TokenVerifyViewModel, so asking it
         * for another ViewModel type fails only when the caller uses the result.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TokenVerifyViewModel(activity) as T
        }
    }
}
