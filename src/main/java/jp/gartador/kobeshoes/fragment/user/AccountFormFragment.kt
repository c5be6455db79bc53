/*
 * Builds the shared account form in code and wires it to the subclass. onCreateView makes the
 * title, then lets buildForm add fields through addField, then adds the hidden error text and the
 * button, whose tap calls submit. Subclasses call follow from onViewCreated to watch a view
 * model's StateFlow. follow turns the activity's progress on and off, shows Error messages under
 * the fields, and hands every state other than Idle, Loading and Error to the subclass callback,
 * which usually navigates with move.
 */
package jp.gartador.kobeshoes.fragment.user

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.storage.AppPreferences
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The plain form the account screens share: a title, their fields, one button, and the error their
 * view model reports under the fields.
 */
abstract class AccountFormFragment : AbstractCommonFragment() {
    lateinit var rootActivity: RootActivityImpl
    protected lateinit var form: LinearLayout
    protected lateinit var titleView: TextView
    protected lateinit var errorView: TextView
    protected lateinit var button: Button
    protected val appId: String get() = rootActivity.appId
    /**
     * Read again from the preferences on each access rather than kept in a field.
     */
    protected val userId: String get() = AppPreferences.getInstance(rootActivity).getUserId(appId)

    /** Adds the screen's fields; the title and the button text are set here too. */
    protected abstract fun buildForm()
    protected abstract fun submit()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set before anything else, because buildForm and addField create their views with it, and
        // appId and userId read through it.
        rootActivity = activity as RootActivityImpl
        val padding = (16 * rootActivity.density).toInt()
        form = LinearLayout(rootActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        titleView = TextView(rootActivity).apply { textSize = 18f }
        form.addView(titleView)
        button = Button(rootActivity)
        // Runs after titleView and button exist, since subclasses set their texts here. It runs
        // before errorView is added, so the error text sits between the fields and the button.
        buildForm()
        errorView = TextView(rootActivity).apply { setTextColor(Color.RED); visibility = View.GONE }
        form.addView(errorView)
        EditTextStyles.applyButtonStyle(rootActivity, button)
        // Hides the last error before each submit, so the error text shows again only when a new
        // Error state arrives.
        button.setOnClickListener { errorView.visibility = View.GONE; submit() }
        form.addView(button)
        return ScrollView(rootActivity).apply { setBackgroundColor(Color.WHITE); addView(form) }
    }

    protected fun addField(hint: String, password: Boolean = false, email: Boolean = false): EditText {
        // password wins over email when both are true; with neither, the field is the plain text
        // field.
        val field = when {
            password -> EditTextStyles.createPasswordField(rootActivity)
            email -> EditTextStyles.createEmailField(rootActivity)
            else -> EditTextStyles.createKanaFilteredField(rootActivity, 200, false)
        }
        field.hint = hint
        form.addView(field)
        return field
    }

    protected fun showError(message: String?) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    /** Follows the view model's state while the screen shows: Loading shows progress, Error its message. */
    protected fun follow(state: StateFlow<UiState>, onResult: (UiState) -> Unit) {
        // Uses the view's lifecycle, so this may only be called once the view exists, as from
        // onViewCreated.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on the next start. A StateFlow hands
            // over its current value again then, so a result state that was not reset would reach
            // onResult a second time.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                state.collect {
                    rootActivity.showProgress(it is UiState.Loading)
                    // Idle and Loading never reach onResult; Error shows its message and leaves
                    // the state as it is.
                    if (it is UiState.Error) showError(it.message) else if (it !is UiState.Idle && it !is UiState.Loading) onResult(it)
                }
            }
        }
    }

    /**
     * Navigation goes through the fragment's callback, with this fragment's own tag as the source.
     */
    protected fun move(action: String, data: Bundle? = null) = callback.navigate(fragmentTag, action, data)
}
