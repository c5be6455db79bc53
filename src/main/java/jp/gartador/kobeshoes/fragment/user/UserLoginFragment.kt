/*
 * Logs in through LoginViewModel and routes by the reason of the returned AuthResult. A second
 * button opens the password screen in reset mode.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.model.user.AuthResult
import jp.gartador.kobeshoes.omiseapp.viewmodel.LoginViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState

/** Logs in with e-mail and password (move_user_account_login). */
class UserLoginFragment : AccountFormFragment() {
    private lateinit var viewModel: LoginViewModel
    private lateinit var email: EditText
    private lateinit var password: EditText

    override fun buildForm() {
        viewModel = ViewModelProvider(this, LoginViewModel.Factory(rootActivity))[LoginViewModel::class.java]
        titleView.text = "Log in"
        email = addField("E-mail", email = true)
        password = addField("Password", true)
        button.text = "Log in"
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        // Added in onViewCreated, after onCreateView has put the main button in, so it sits below
        // that button.
        form.addView(android.widget.Button(rootActivity).apply {
            text = "Forgot password"
            // RESET true makes the password screen ask only for the e-mail.
            setOnClickListener { move("move_user_account_password_change", Bundle().apply { putBoolean("RESET", true) }) }
        })
        follow(viewModel.state) { state ->
            val result = (state as? UiState.SuccessWithData)?.data as? AuthResult ?: return@follow
            viewModel.reset()
            // Any other reason moves nowhere; the state has already been reset.
            when (result.reason) {
                // 100: logged in; 110: the account still waits for its code; 120: a new password is due.
                100 -> move("move_home")
                // The register screen starts at its code step with this id.
                110 -> move("move_user_account_register", Bundle().apply { putString("ACTIVATE_USER_ID", result.userId) })
                // With this token the password screen asks only for the new password.
                120 -> move("move_user_account_password_change", Bundle().apply { putString("ONETIME_TOKEN", result.onetimeToken) })
            }
        }
    }

    override fun submit() {
        // The stored user id is sent along with the credentials.
        viewModel.login(appId, email.text.toString(), password.text.toString(), userId)
    }
}
