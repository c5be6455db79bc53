/*
 * Cancels all of the user's registered cars on an IO coroutine and reports progress as a UiState
 * through a StateFlow. cancelCar fetches the car list and loads it into the shared static list on
 * RootActivityImpl. It then sends one cancel request per car, one after another, and afterwards
 * removes the cars that were cancelled. Any failed car makes the final state Error, and reset
 * returns the state to Idle.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel.external

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import api.ApiClient
import app.model.MyCarList
import app.model.MyCarUpdate
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * マイカー登録一括キャンセルのViewModel。
 * @param rootActivity 親Activityへの参照
 */
class CarCancelViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {

    private val api = ApiClient.getInstance()
    private val uiState = MutableStateFlow<UiState>(UiState.Idle)

    /** 現在のUI状態 */
    val state: StateFlow<UiState> = uiState

    /**
     * matchedCars and cancelSucceeded are written by collectMatchingCars and read by cancelCar
     * afterwards, so they only hold results from the latest run.
     */
    private var matchedCars = ArrayList<MyCarList>()
    private var cancelSucceeded = true

    /**
     * 登録車両リストの各車両に対してキャンセルリクエストを送信する。
     * 正常にキャンセルできた車両を matchedCars に記録し、失敗があれば cancelSucceeded を false にする。
     */
    private fun collectMatchingCars(appId: String, userId: String) {
        matchedCars.clear()
        cancelSucceeded = true
        runBlocking {
            // The shared list is only read here; successful cars are removed later in cancelCar,
            // so the list does not change while this loop walks it.
            for (car in RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST) {
                val plate = car.userS_CAR_ID
                if (tryCancelCar(appId, userId, plate)) {
                    matchedCars.add(car)
                } else {
                    cancelSucceeded = false
                }
            }
        }
    }

    private fun launchWithBlock(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /** 結果コード "100" または "203" を成功とみなす。 */
    private fun isCancelResponseOk(response: String): Boolean {
        val carUpdate = MyCarUpdate().apply { clear(); parse(response) }
        // A result of "100" or "203" counts as success here, while sendCancelRequest accepts only
        // "100".
        return carUpdate.getResultCode() == "100" || carUpdate.getResultCode() == "203"
    }

    /** 取得した応答を登録車両リストに反映し、結果コードが "100" なら true を返す。 */
    private fun sendCancelRequest(response: String): Boolean {
        RootActivityImpl.mycar_car_info_list.clear()
        RootActivityImpl.mycar_car_info_list.parse(response)
        RootActivityImpl.mycar_car_info_list.setupCarList()
        RootActivityImpl.mycar_car_info_list.setupCarInfo()
        // cancelCar ignores this return value, so the list is reloaded and processed even when the
        // code is not "100".
        return RootActivityImpl.mycar_car_info_list.getResultCode() == "100"
    }

    private fun tryCancelCar(appId: String, userId: String, plate: String): Boolean {
        return try {
            val response = api.cancelMyCar(rootActivity, appId, userId, plate)
            isCancelResponseOk(response)
        } catch (e: Exception) {
            // Any exception, whether from the request or from parsing, marks only this car as
            // failed, and the loop goes on with the next car.
            false
        }
    }

    /**
     * 登録車両リストを取得し、登録車両を一括キャンセルする。
     * 処理開始時に uiState を Loading にし、完了後に Success / Error へ遷移させる。
     *
     * @param appId ユーザーのアプリID
     * @param userId ユーザーのユーザーID
     */
    fun cancelCar(appId: String, userId: String) {
        launchWithBlock {
            uiState.value = UiState.Loading
            try {
                val response = api.fetchMyCarList(rootActivity, appId, userId)

                sendCancelRequest(response)

                // With an empty list there is nothing to cancel, and the result is Success.
                if (RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.size > 0) {
                    collectMatchingCars(appId, userId)

                    // Example: of 3 cars, 2 are cancelled, so those 2 are removed, 1 stays in the
                    // list, and the state becomes Error.
                    for (car in matchedCars) {
                        RootActivityImpl.mycar_car_info_list.APP_DATA_MYCAR_LIST.remove(car)
                    }

                    uiState.value = if (cancelSucceeded) {
                        UiState.Success
                    } else {
                        UiState.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
                    }
                } else {
                    uiState.value = UiState.Success
                }

            } catch (e: Exception) {
                e.toString()
                // A failed fetch or parse shows the same message as a partial cancel failure.
                uiState.value = UiState.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
            }
        }
    }

    /** uiState を Idle に戻す。 */
    fun reset() {
        uiState.value = UiState.Idle
    }

    class CarCancelViewModelFactory(
        private val rootActivity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * The factory returns CarCancelViewModel whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CarCancelViewModel(rootActivity) as T
    }
}
