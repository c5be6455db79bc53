/*
 * Turns each logout UiState that the fragment collects into effects on the screen. Loading shows
 * the activity's progress indicator. Success marks the user as logged out and rebuilds the list.
 * Error hides progress and shows an alert, and any other state is ignored.
 */
package jp.gartador.kobeshoes.fragment.user

import android.app.AlertDialog
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds the fragment itself so it can write loggedIn and call rebuildRows and rootActivity
 * directly.
 */
class UserAccountStateCollector(private val fragment: UserAccountFragment): FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        handleUiState(value)
    }

    private fun handleUiState(uiState: UiState) {
        when (uiState) {
            is UiState.Loading -> {
                fragment.rootActivity.showProgress(true)
            }
            is UiState.Success -> {
                // ログアウト状態にする
                fragment.loggedIn = false
                // ログイン状態を反映して表示更新
                fragment.rebuildRows()
                fragment.rootActivity.showProgress(false)
            }
            is UiState.Error -> {
                fragment.rootActivity.showProgress(false)
                // The message is cast straight to String, so a message of any other type, or null,
                // throws here.
                val errorText = uiState.message as String
                // 403の場合
                if(errorText == "403") {
                    // タイトルの整形
                    val title = fragment.getString(R.string.dialog_error_title)
                    // タイトルの中央寄せ化
                    val spannableTitle = SpannableString(title)
                    // The span covers the whole title, from 0 to its length, so the entire dialog
                    // title is centred.
                    spannableTitle.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableTitle.length, 0)
                    val alertDialog = AlertDialog.Builder(fragment.rootActivity)
                        .setTitle(spannableTitle)
                        .setMessage(fragment.getString(R.string.error_login_authentication))
                        .setPositiveButton(fragment.getString(R.string.dialog_button_ok)) {_, _ ->
                            fragment.rootActivity.supportFragmentManager.popBackStack()
                        }
                        .show()
                    // キャンセル不可
                    alertDialog.setCancelable(false)
                } else {
                    // Any error text other than "403" is shown in a plain alert with an empty
                    // title and an OK button, and the screen stays where it is.
                    BitmapScaler.showAlert(fragment.rootActivity, "", errorText, fragment.getString(R.string.dialog_button_ok))
                }
            }
            else -> {}
        }
    }
}
