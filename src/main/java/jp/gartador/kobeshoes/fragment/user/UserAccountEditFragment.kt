/*
 * Loads the stored user's profile when the form is built and, on Save, sends the three fields back
 * as one JSON object through the same ProfileViewModel.
 */
package jp.gartador.kobeshoes.fragment.user

import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.omiseapp.viewmodel.ProfileViewModel
import org.json.JSONObject

/** Edits the account's profile (move_user_account_edit): gender, zip code and birthday. */
class UserAccountEditFragment : AccountFormFragment() {
    var viewModel: ProfileViewModel? = null
    private lateinit var gender: EditText
    private lateinit var zipCode: EditText
    private lateinit var birthday: EditText

    override fun buildForm() {
        // Made here because buildForm runs inside onCreateView. The provider returns the same
        // instance for this fragment across view recreations, while the profile is fetched again
        // on each one.
        viewModel = ViewModelProvider(this, ProfileViewModel.Factory(rootActivity))[ProfileViewModel::class.java]
        titleView.text = getString(R.string.change_customer_info_edit_text)
        gender = addField("Gender")
        zipCode = addField("Zip code")
        birthday = addField("Birthday (yyyy/MM/dd)")
        button.text = "Save"
        invokeOnScope()
        viewModel?.fetchProfile(appId, userId)
    }

    fun onProfileLoaded() {
        // Without a loaded profile this returns and leaves the fields as they are.
        val profile = viewModel?.profile ?: return
        gender.setText(profile.gender)
        zipCode.setText(profile.zipCode)
        birthday.setText(profile.birthday)
    }

    override fun submit() {
        // Keys gender, zip_code and birthday carry the texts exactly as typed, e.g.
        // {"gender":"f","zip_code":"6500001","birthday":"1990/01/02"}; nothing is checked here.
        val json = JSONObject().put("gender", gender.text.toString()).put("zip_code", zipCode.text.toString())
            .put("birthday", birthday.text.toString())
        viewModel?.updateProfile(appId, userId, json.toString())
    }
}
