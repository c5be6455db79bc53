/*
 * Serves three modes of one form, picked from the arguments. RESET asks for an e-mail,
 * ONETIME_TOKEN asks only for a new password, and no argument asks for the current and the new
 * password. buildForm hides the fields a mode does not use, and submit picks the matching
 * PasswordViewModel call in the same order of precedence. Any result moves to the completion
 * screen.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.storage.AppPreferences
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.omiseapp.viewmodel.PasswordViewModel
import org.json.JSONObject

/**
 * Changes the password (move_user_account_password_change): the current and the new one; with
 * ONETIME_TOKEN (a login with a temporary password) only the new one; with RESET the e-mail that
 * gets a temporary password.
 */
class UserPasswordChangeFragment : AccountFormFragment() {
    private lateinit var viewModel: PasswordViewModel
    private lateinit var current: EditText
    private lateinit var password: EditText
    private lateinit var email: EditText
    /**
     * Both read the arguments on each access; reset is false when the key or the arguments are
     * missing.
     */
    private val onetimeToken get() = arguments?.getString("ONETIME_TOKEN")
    private val reset get() = arguments?.getBoolean("RESET") == true

    override fun buildForm() {
        viewModel = ViewModelProvider(this, PasswordViewModel.PasswordViewModelFactory(rootActivity))[PasswordViewModel::class.java]
        titleView.text = getString(if (reset) R.string.password_reset_title_text else R.string.change_user_password_edit_text)
        email = addField("E-mail", email = true).apply { visibility = if (reset) View.VISIBLE else View.GONE }
        // Shown only with neither RESET nor a token; for example, RESET true hides it even if a
        // token is passed too.
        current = addField("Current password", true).apply { visibility = if (reset || onetimeToken != null) View.GONE else View.VISIBLE }
        password = addField("New password", true).apply { visibility = if (reset) View.GONE else View.VISIBLE }
        button.text = if (reset) "Send" else "Change"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        follow(viewModel.state) {
            viewModel.resetState()
            // COMPLETE_TYPE is 2 after a reset request and 1 after either kind of password change.
            move("move_user_account_complete", Bundle().apply { putInt("COMPLETE_TYPE", if (reset) 2 else 1) })
        }
    }

    override fun submit() {
        // Read in every mode; in reset mode the value is not sent.
        val newPassword = password.text.toString()
        when {
            // RESET is checked first, so it wins over a token, matching the field visibility set
            // in buildForm.
            reset -> viewModel.publishPasswordReset(appId, userId, JSONObject().put("email", email.text.toString()).toString())
            // In token mode the token and the new password go in the JSON body, and the current
            // password is not asked for.
            onetimeToken != null -> viewModel.updatePasswordReset(appId, userId, newPassword,
                JSONObject().put("onetime_token", onetimeToken).put("password", newPassword).toString())
            else -> viewModel.updatePassword(appId, userId, AppPreferences.getInstance(rootActivity).getAppToken(appId), newPassword,
                JSONObject().put("current_password", current.text.toString()).put("password", newPassword).toString())
        }
    }
}
