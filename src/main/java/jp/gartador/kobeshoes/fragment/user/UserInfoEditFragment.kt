/*
 * Shows a questionnaire of profile questions, built by QuestionManager inside a content
 * LinearLayout, in one of two modes chosen by the "USER_INFO_EDIT" argument: a registration step
 * with next and skip buttons, or an edit screen with register and back buttons. Answers are
 * written as JSON, an {"answer": ...} object plus an array of question ids, and are either stored
 * through the view model during registration or sent as an update in edit mode. onCreateView binds
 * the views and starts loading earlier answers, and onViewCreated collects the view model's state
 * flow to drive the progress indicator, fill in loaded answers and show dialogs. A
 * SoftKeyboardMonitor, active between onResume and onPause, resizes a spacer at the bottom of the
 * ConstraintLayout so the content stays above the keyboard.
 */
package jp.gartador.kobeshoes.fragment.user

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.data.model.QuestionForm
import app.storage.SoftKeyboardMonitor
import extensions.setAnimatedClickListener

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import jp.gartador.kobeshoes.omiseapp.viewmodel.UserQuestionViewModel

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements SoftKeyboardListener so the monitor created in onResume can report keyboard height
 * and visibility back to this fragment.
 */
class UserInfoEditFragment : AbstractCommonFragment(), SoftKeyboardMonitor.SoftKeyboardListener {
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var contentsView: LinearLayout
    /**
     * Created in bindViews; the button handlers and applyViewModelData use it, so bindViews must
     * run before either.
     */
    private lateinit var userQuestionCreator: QuestionManager
    private lateinit var explainText: TextView
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    /**
     * Stays null while the activity view model has no config, and is then passed to
     * QuestionManager as null.
     */
    private var questionList: QuestionForm? = null
    /**
     * Set once in onCreate; it picks which buttons are visible and which submit button
     * updateSubmitButtonClickable styles.
     */
    private var isUserInfoEdit: Boolean = false
    private var infoConstraintLayout: ConstraintLayout? = null
    /**
     * Created on the first positive keyboard height and reset to null in bindViews, so each new
     * view hierarchy gets its own spacer.
     */
    private var keyboardSpacer: LinearLayout? = null
    private var viewModel: UserQuestionViewModel? = null
    /**
     * Non-null only between onResume and onPause.
     */
    private var keyboardObserver: SoftKeyboardMonitor? = null

    /**
     * The first positive height creates a spacer of that height, pins it to the parent's bottom
     * and hangs spaceEnd on its top, pushing the content up; later heights only resize it. A zero
     * height collapses it to 0 but leaves it attached, e.g. 800 gives an 800 px spacer and the
     * keyboard closing gives 0.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        "onNotifyKeyboardHeightChanged in pixels: $height"
        if (height > 0) {
            // Add or resize keyboard spacer
            if (keyboardSpacer == null) {
                val params = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = params
                    // ConstraintSet links views by id, so the spacer needs a generated one before
                    // it can be connected.
                    id = View.generateViewId()
                }
                infoConstraintLayout?.addView(keyboardSpacer)
                ConstraintSet().let { cSet ->
                    cSet.clone(infoConstraintLayout)
                    cSet.connect(
                        keyboardSpacer!!.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM
                    )
                    cSet.connect(R.id.spaceEnd, ConstraintSet.BOTTOM, keyboardSpacer!!.id, ConstraintSet.TOP) // keep spaceEnd above spacer
                    cSet.applyTo(infoConstraintLayout)
                }

            } else {
                keyboardSpacer!!.layoutParams.height = height
                // Reassigning the same params object makes the view request a new layout; changing
                // the height field alone does not.
                keyboardSpacer!!.layoutParams = keyboardSpacer!!.layoutParams
            }
        } else {
            keyboardSpacer?.layoutParams?.height = 0
            keyboardSpacer?.layoutParams = keyboardSpacer?.layoutParams
        }
    }

    override fun onKeyboardVisible(isVisible: Boolean) {
        if (!isVisible) {
            // Asks the container for focus once the keyboard is gone, so focus can move off the
            // field that was being edited.
            infoConstraintLayout?.requestFocus()
        }
    }

    /**
     * Runs once after the question views are built and again whenever QuestionManager's listener
     * fires.
     */
    private fun updateSubmitButtonClickable() {
        if (isUserInfoEdit) {
            EditTextStyles.applyButtonStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        } else {
            EditTextStyles.applyButtonStyle(rootActivity, nextButton)
            nextButton.isClickable = true
        }
    }

    /**
     * Both submit handlers do nothing while this returns false.
     */
    private fun hasValidAnswers(): Boolean {
        return userQuestionCreator.isValid()
    }

    /**
     * Acts only when some view in the activity has focus; that view's window token names the
     * window whose input is hidden.
     */
    private fun hideKeyboard() {
        // Hide software keyboard from view
        activity?.currentFocus?.let { view ->
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Reads rootActivity, so it must run after onCreateView has assigned it.
     */
    private fun bindViews(view: View) {
        infoConstraintLayout = view.findViewById<View>(R.id.info_constraintLayout) as ConstraintLayout
        keyboardSpacer = null
        contentsView = view.findViewById(R.id.contents_linearLayout)
        explainText = view.findViewById(R.id.input_information_explain_textView)
        nextButton = view.findViewById(R.id.next_button)
        nextButton.setAnimatedClickListener(activity) {
            if (hasValidAnswers()) {
                val answerObject = JSONObject()
                val questionIdArray = JSONArray()
                // fillJson fills both containers in place.
                userQuestionCreator.fillJson(answerObject, questionIdArray)
                // An empty answer set is not stored, but navigation below still goes ahead.
                if (answerObject.length() > 0) {
                    val answers = JSONObject().apply {
                        put("answer", answerObject)
                    }
                    // The answers go as {"answer": {...}} text, with the question id array passed
                    // as its own JSON text.
                    viewModel?.saveAnswersToPrefs(answers.toString(), questionIdArray.toString())
                }
                // Route order: favorite-shop registration first, then the introduction guide, then
                // the confirmation screen; skip uses the same order.
                if (RootActivityImpl.sessionHolder.needsFavoriteRegistration()) {
                    callback.navigate(fragmentTag, "move_user_register_favorite_shop", null)
                } else {
                    if (RootActivityImpl.sessionHolder.needsIntroductionGuide()) {
                        callback.navigate(fragmentTag, "move_introduction_guide", null)
                    } else {
                        callback.navigate(fragmentTag, "move_user_register_confirm", null)
                    }
                }
            }
        }
        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setAnimatedClickListener(activity) {
            // Skipping clears answers kept in the activity view model before taking the same
            // route.
            rootActivity.viewModel.clearAnswers()
            if (RootActivityImpl.sessionHolder.needsFavoriteRegistration()) {
                callback.navigate(fragmentTag, "move_user_register_favorite_shop", null)
            } else {
                if (RootActivityImpl.sessionHolder.needsIntroductionGuide()) {
                    callback.navigate(fragmentTag, "move_introduction_guide", null)
                } else {
                    callback.navigate(fragmentTag, "move_user_register_confirm", null)
                }
            }
        }
        registerButton = view.findViewById(R.id.do_register_button)
        // Edit mode sends an update only when there are answers and a user id; the result comes
        // back as the "update_answers" state.
        registerButton.setAnimatedClickListener(activity) {
            if (hasValidAnswers()) {
                val answerObject = JSONObject()
                val questionIdArray = JSONArray()
                userQuestionCreator.fillJson(answerObject, questionIdArray)
                if (answerObject.length() > 0) {
                    val answers = JSONObject().apply {
                        put("answer", answerObject)
                    }
                    if (RootActivityImpl.user_data.userId.isNotEmpty()) {
                        viewModel?.updateAnswers(
                            rootActivity.appId,
                            RootActivityImpl.user_data.userId,
                            answers.toString(),
                            questionIdArray.toString()
                        )
                    }
                }
            }
        }
        backButton = view.findViewById(R.id.back_button)
        backButton.setAnimatedClickListener(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }
        // Registration mode shows explain, next and skip; edit mode shows only register and back.
        if (isUserInfoEdit) {
            explainText.visibility = View.GONE
            nextButton.visibility = View.GONE
            skipButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
        } else {
            explainText.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            backButton.visibility = View.GONE
        }

        // Without a config, questionList keeps its previous value, which is null on the first
        // bind.
        if (rootActivity.viewModel.config != null) {
            val storedData = rootActivity.viewModel.config!!
            val questions = storedData.questions
            questionList = QuestionForm(questions)
        }
        userQuestionCreator = QuestionManager(rootActivity, this, contentsView, questionList)
        val editTextStyles = EditTextStyles
        val placeHolderColor: String = editTextStyles.getPlaceholderColorHex(rootActivity)
        val activeColor: String = editTextStyles.getActiveColorHex(rootActivity)
        // Opaque white, written as ARGB hex.
        val borderColor: String = "#FFFFFFFF"
        // Colors and the listener are handed over before createQuestionViews runs.
        userQuestionCreator.setColors(QuestionManager.CheckBoxColors(placeHolderColor, activeColor, borderColor))
        userQuestionCreator.setListener(
            object : QuestionManager.ActionListener {
                override
                fun onAction() {
                    updateSubmitButtonClickable()
                }
            }
        )
        userQuestionCreator.createQuestionViews()
        // Sets the submit button's initial style before any answer has changed.
        updateSubmitButtonClickable()
    }

    private fun applyViewModelData() {
        // Passes the view model's answers through as they are, including null.
        userQuestionCreator.applyAnswers(viewModel?.answers)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            with(it) {
                val key = "USER_INFO_EDIT"
                if (containsKey(key)) {
                    // A missing key leaves the mode false.
                    isUserInfoEdit = getBoolean(key, false)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be a RootActivityImpl; the !! throws if the fragment has no activity.
        rootActivity = (activity as RootActivityImpl?)!!
        val viewModelFactory = UserQuestionViewModel.Factory(rootActivity)
        // Scoped to this fragment, so the view model lasts as long as the fragment rather than the
        // activity.
        viewModel = ViewModelProvider(this, viewModelFactory)[UserQuestionViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_user_info_edit, container, false)
        bindViews(view)
        // A known user loads answers by app id and user id; otherwise saved answers are fetched
        // only when a social id and token exist.
        if (RootActivityImpl.user_data.userId.isNotEmpty()) {
            viewModel?.loadAnswers(rootActivity.appId, RootActivityImpl.user_data.userId)
        } else {
            val facebookId: String? = rootActivity.viewModel.socialId
            val socialId: String? = rootActivity.viewModel.socialId
            val lineUserAccessToken: String? = rootActivity.viewModel.socialToken
            val socialToken: String? = rootActivity.viewModel.socialToken
            // The four checks reduce to socialId and socialToken both being non-blank.
            if (!facebookId.isNullOrEmpty() && !socialId.isNullOrBlank() &&
                !lineUserAccessToken.isNullOrEmpty() && !socialToken.isNullOrBlank()
            ) {
                viewModel?.fetchSavedAnswers()
            }
        }
        return view
    }

    /**
     * Detaches the spacer from whatever parent it was added to and forgets it.
     */
    override fun onDestroy() {
        super.onDestroy()
        keyboardSpacer?.let {
            (it.parent as ViewGroup).removeView(it)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        super.onPause()
        // ALWAYS hide keyboard when leaving screen
        hideKeyboard()
        // Resets the view model and detaches the keyboard monitor so no keyboard callbacks arrive
        // while paused.
        viewModel?.reset()
        keyboardObserver?.setListener(null)
        keyboardObserver = null
    }

    override fun onResume() {
        super.onResume()
        // Hides the main fragment's top and bottom areas while this screen is shown.
        rootActivity.resetBusyFlag()
        if (rootActivity.mainFragment != null) {
            rootActivity.mainFragment.setLeftMode(1)
            rootActivity.mainFragment.setRightMode(1)
            rootActivity.mainFragment.setTopMode(View.INVISIBLE)
            rootActivity.mainFragment.setBottomMode(View.INVISIBLE)
            rootActivity.runInBackground(true)
        }
        if (rootActivity.mainFragment2 != null) {
            rootActivity.setFragmentVisible(false)
        }
        // Creates and registers a monitor only when none exists, which after onPause is always the
        // case.
        keyboardObserver ?: run {
            keyboardObserver = SoftKeyboardMonitor(rootActivity)
            keyboardObserver?.setListener(this)
            keyboardObserver?.register()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection follows the view's lifecycle: it starts once the view lifecycle reaches
        // CREATED and is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.stateFlow?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            rootActivity.showProgress(true)
                        }
                        is UiState.SuccessWithData -> {
                            // Success data is a string tag naming the finished request;
                            // "get_answers" fills the form and "update_answers" confirms the save.
                            when (state.data as String) {
                            "get_answers" -> {
                                applyViewModelData()
                                rootActivity.showProgress(false)
                            }
                            "update_answers" -> {
                                rootActivity.showProgress(false)
                                BitmapScaler.showAlert(
                                    rootActivity,
                                    "",
                                    getString(R.string.change_user_info_update_success_text),
                                    getString(R.string.dialog_button_ok)
                                )
                            }
                            else -> rootActivity.showProgress(false)
                        }
                        }
                        is UiState.Error -> {
                            rootActivity.showProgress(false)
                            (state.message as String).let {
                                // A "403" message opens a non-cancelable dialog with a centered
                                // title whose OK button pops the back stack; any other message is
                                // shown as the text of a generic error alert.
                                if (it == "403") {
                                    val titleText = getString(R.string.dialog_error_title)
                                    val newTitleText = SpannableString(titleText)
                                    newTitleText.setSpan(
                                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0,
                                        newTitleText.length, 0
                                    )
                                    val dialog =
                                        AlertDialog.Builder(rootActivity).setTitle(newTitleText)
                                            .setMessage(getString(R.string.error_login_authentication))
                                            .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                                rootActivity.supportFragmentManager.popBackStack()
                                            }.show()
                                    // Called after show(), and it still stops back-press and
                                    // outside taps from closing the dialog.
                                    dialog.setCancelable(false)
                                } else {
                                    BitmapScaler.showAlert(
                                        rootActivity,
                                        getString(R.string.dialog_error_title), it,
                                        getString(R.string.dialog_button_ok)
                                    )
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }
}
