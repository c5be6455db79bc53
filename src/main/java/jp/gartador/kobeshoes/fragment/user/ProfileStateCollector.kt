/*
 * Turns each profile UiState into feedback on the given fragment: Loading shows the progress
 * indicator, and success and error hide it. Success data names the operation, with get_profile
 * handing over to onProfileLoaded and update_profile showing a success alert. A 403 error message
 * gets a dialog that returns to the previous screen; any other message is shown as it is.
 */
package jp.gartador.kobeshoes.fragment.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * プロフィール取得・更新の状態を画面に反映する
 */
internal class ProfileStateCollector(
    private val f: UserAccountEditFragment
) : FlowCollector<UiState> {

    /**
     * emit only forwards to handleState, so states are handled one at a time in the collecting
     * coroutine.
     */
    override suspend fun emit(value: UiState) { handleState(value) }

    private fun handleState(state: UiState) {

        when (state) {

            is UiState.Loading -> {
                    f.rootActivity.showProgress(true)
            }

            is UiState.SuccessWithData -> {
                // The data must be a String or the cast throws; any other string matches no branch
                // and leaves the indicator showing.
                when (state.data as String) {

                    "get_profile" -> {
                        // onProfileLoaded runs before the indicator is hidden.
                        f.onProfileLoaded()
                        f.rootActivity.showProgress(false)

                    }

                    "update_profile" -> {
                        f.rootActivity.showProgress(false)

                        BitmapScaler.showAlert(
                            f.rootActivity,
                            "",
                            f.getString(R.string.change_customer_update_success_text),
                            f.getString(R.string.dialog_button_ok)
                        )
                    }
                }
            }

            is UiState.Error -> {
                f.rootActivity.showProgress(false)
                val message = state.message as String
                    if (message =="403") {
                        val title = f.getString(R.string.dialog_error_title)
                        val spannableTitle = SpannableString(title)
                        // Centres the whole title by spanning it from 0 to its length.
                        spannableTitle.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            spannableTitle.length,
                            0
                        )
                        val builder: AlertDialog.Builder =
                            AlertDialog.Builder(f.rootActivity)
                        val dlg = builder
                            .setTitle(spannableTitle)
                            .setMessage(f.getString(R.string.error_login_authentication))
                            .setPositiveButton(f.getString(R.string.dialog_button_ok)) { dialog: DialogInterface?, which: Int ->
                                f.rootActivity.supportFragmentManager
                                    .popBackStack()
                            }
                            .show()
                        // Set after show so the back key cannot close the dialog; OK, which pops
                        // the fragment back stack, is the only way out.
                        dlg.setCancelable(false)
                    }else {
                        BitmapScaler.showAlert(
                            f.rootActivity,
                            f.getString(R.string.dialog_error_title),
                            message,
                             f.getString(R.string.dialog_button_ok)
                        )
                    }

            }
            else -> {}
        }
    }
}
