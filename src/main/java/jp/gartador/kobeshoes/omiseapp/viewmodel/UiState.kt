/*
 * Sealed set of screen states: the three objects carry nothing, while the data classes carry a
 * message, a payload, or a tag with a payload.
 */
package jp.gartador.kobeshoes.omiseapp.viewmodel

sealed class UiState {
    object Idle    : UiState()
    object Loading : UiState()
    object Success : UiState()

    data class Error(val message: String?) : UiState()
    data class SuccessWithData(val data: Any?) : UiState()
    data class SuccessWithTagData(val tag: String?, val data: Any?) : UiState()
    data class ErrorWithTagData(val tag: String?, val error: String?, val data: Any?) : UiState()
}
