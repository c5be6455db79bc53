/*
 * Asks for an optional note and deletes the account through DeleteUserViewModel; any result other
 * than an error sends the user to the home screen.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.omiseapp.viewmodel.DeleteUserViewModel

/** Deletes the account (move_user_account_delete), with a note on why. */
class UserDeleteFragment : AccountFormFragment() {
    private lateinit var viewModel: DeleteUserViewModel
    private lateinit var note: EditText

    override fun buildForm() {
        viewModel = ViewModelProvider(this, DeleteUserViewModel.Factory(rootActivity))[DeleteUserViewModel::class.java]
        titleView.text = getString(R.string.change_user_delete_text)
        note = addField("Why are you leaving? (optional)")
        button.text = getString(R.string.change_user_delete_text)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Called from onViewCreated because follow needs the view's lifecycle. The state is reset
        // before moving, so a restarted collection does not navigate again.
        follow(viewModel.uiState) {
            viewModel.resetState()
            move("move_home")
        }
    }

    override fun submit() {
        // The note goes as typed; left blank, it is sent as an empty string.
        viewModel.deleteUser(appId, userId, note.text.toString())
    }
}
