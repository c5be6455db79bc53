/*
 * Signs up and activates an account in one form, whose step is held in activateUserId: null means
 * sign-up, and any other value means the code step for that id. A plain Success from sign-up
 * stores the user id and switches to the code step. A SuccessWithData whose data is "activate"
 * moves to the completion screen. showStep sets every view of a step, the title and the button
 * included.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.storage.AppPreferences
import jp.gartador.kobeshoes.omiseapp.viewmodel.AccountViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState

/**
 * Signs up with e-mail and password (move_user_account_register), then takes the activation code
 * the server mailed; with ACTIVATE_USER_ID (a login whose account waits for its code) it starts at
 * the code.
 */
class UserRegisterFragment : AccountFormFragment() {
    private lateinit var viewModel: AccountViewModel
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var code: EditText
    /**
     * Read again from the arguments each time buildForm runs, so a new view starts at the step the
     * arguments give.
     */
    private var activateUserId: String? = null

    override fun buildForm() {
        viewModel = ViewModelProvider(this, AccountViewModel.Factory(rootActivity))[AccountViewModel::class.java]
        email = addField("E-mail", email = true)
        password = addField("Password", true)
        code = addField("Activation code")
        activateUserId = arguments?.getString("ACTIVATE_USER_ID")
        // Called after all three fields exist, since it sets their visibility.
        showStep(activateUserId != null)
    }

    private fun showStep(activation: Boolean) {
        titleView.text = if (activation) "Enter the code we mailed you" else "Sign up"
        email.visibility = if (activation) View.GONE else View.VISIBLE
        // Copies the e-mail field's visibility, so both sign-up fields show or hide together.
        password.visibility = email.visibility
        code.visibility = if (activation) View.VISIBLE else View.GONE
        button.text = if (activation) "Confirm" else "Sign up"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        follow(viewModel.state) { state ->
            viewModel.reset()
            // The activation answer is checked first, then a plain Success from sign-up; any other
            // result is only reset.
            if (state is UiState.SuccessWithData && state.data == "activate") {
                move("move_user_account_complete", Bundle().apply { putInt("COMPLETE_TYPE", 0) })
            } else if (state is UiState.Success) {
                // The code step uses the stored user id, the same one that sign-up was sent with.
                activateUserId = userId
                showStep(true)
            }
        }
    }

    override fun submit() {
        val id = activateUserId
        // A set id means the form is at its code step, so only the code field is read.
        if (id != null) {
            viewModel.activateAccount(appId, id, code.text.toString())
        } else {
            val preferences = AppPreferences.getInstance(rootActivity)
            // The Android id falls back to an empty string when the system returns null; the app
            // version and the push token come from the preferences.
            viewModel.signUp(appId, userId, email.text.toString(), password.text.toString(), "", "", "",
                preferences.getVersionApp(appId), "android", android.provider.Settings.Secure.getString(rootActivity.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "", preferences.deviceFcm)
        }
    }
}
