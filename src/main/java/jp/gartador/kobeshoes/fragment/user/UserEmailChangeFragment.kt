/*
 * Runs a two-step change in one form. The first submit sends the new address through
 * EmailUpdateViewModel. Once that succeeds, the form swaps to the code field, and the next submit
 * goes to AccountViewModel for verification. The visibility of the code field is the only record
 * of which step the form is on.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.omiseapp.viewmodel.AccountViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.EmailUpdateViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState

/** Changes the account's e-mail (move_user_account_email_change): the new address, then the code mailed to it. */
class UserEmailChangeFragment : AccountFormFragment() {
    private lateinit var viewModel: EmailUpdateViewModel
    private lateinit var codeViewModel: AccountViewModel
    private lateinit var email: EditText
    private lateinit var code: EditText

    override fun buildForm() {
        viewModel = ViewModelProvider(this, EmailUpdateViewModel.Factory(rootActivity))[EmailUpdateViewModel::class.java]
        codeViewModel = ViewModelProvider(this, AccountViewModel.Factory(rootActivity))[AccountViewModel::class.java]
        titleView.text = getString(R.string.change_user_email_edit_text)
        email = addField("New e-mail", email = true)
        // Hidden until the address has been accepted; submit reads this visibility to pick the
        // step.
        code = addField("Activation code").apply { visibility = View.GONE }
        button.text = "Change"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Any non-error result of the address step switches the form. The state is reset first, so
        // the switch is not repeated when collection restarts.
        follow(viewModel.state) {
            viewModel.reset()
            email.visibility = View.GONE
            code.visibility = View.VISIBLE
            button.text = "Confirm"
        }
        follow(codeViewModel.state) {
            codeViewModel.reset()
            // Only a SuccessWithData result of the verification goes back a page; any other result
            // is reset and the form stays as it is.
            if (it is UiState.SuccessWithData) callback.navigate(fragmentTag, "page_back", null)
        }
    }

    override fun submit() {
        if (code.visibility == View.VISIBLE) {
            codeViewModel.verifyUserIdAndCallback(appId, userId, code.text.toString())
        } else {
            viewModel.updateEmail(appId, userId, email.text.toString())
        }
    }
}
