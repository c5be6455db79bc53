/*
 * Shows a completion screen after an account action, picking one of three variants from a
 * COMPLETE_TYPE argument and blocking back navigation while it is shown. onCreateView reads the
 * arguments into fields, registers the back interceptor and inflates the shell. bindViews then
 * routes completeType to a show method that fills the contents area and wires a button that
 * navigates to the login route. onResume configures the host activity's main fragments from
 * leftNaviHide and backSettings, and onDestroy clears the isAccountScreen flag that onCreateView
 * set on the activity.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import extensions.setAnimatedClickListener
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles

class AccountCompleteFragment : AbstractCommonFragment() {
    /**
     * Assigned in onCreateView; onResume, onDestroy and the button styling in the show methods all
     * read it.
     */
    private lateinit var rootActivity: RootActivityImpl
    /**
     * 0, 1 and 2 select authentication, password change and password reset; any other value leaves
     * the contents area as inflated, with the header text unchanged.
     */
    private var completeType: Int = 0
    private var backSettings: Boolean = false

    private var contentsLinearLayout: LinearLayout? = null
    private var doActionButton: Button? = null

    private var leftNaviHide = false

    companion object

    private lateinit var headerTitleTextView : TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootActivity = getActivity() as RootActivityImpl
        (rootActivity).isAccountScreen = true

        // Bound to viewLifecycleOwner, so the interceptor is removed when the view is destroyed;
        // while it is registered it consumes every back press, because its enabled state is fixed
        // at construction.
        rootActivity.onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(
                (rootActivity).isAccountScreen
            ) {
                override fun handleOnBackPressed() {
                    // 何もしない＝戻れない
                }
            }
        )

        val bundle = arguments
        // Each missing key falls back to false or 0, so a fragment created without arguments shows
        // the authentication variant with the normal side navigation.
        leftNaviHide = if (bundle != null && bundle.containsKey("LEFT_NAVI_HIDE")) {
            bundle.getBoolean("LEFT_NAVI_HIDE", false)
        } else {
            false
        }
        completeType = if (bundle != null && bundle.containsKey("COMPLETE_TYPE")) {
            bundle.getInt("COMPLETE_TYPE", 0)
        } else {
            0
        }

        backSettings = if (bundle != null && bundle.containsKey("BACK_SETTINGS")) {
            bundle.getBoolean("BACK_SETTINGS", false)
        } else {
            false
        }

        val view = inflater.inflate(R.layout.fragment_user_account_change_complete, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        (rootActivity).isAccountScreen = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        rootActivity.resetBusyFlag()
        val mainFragment = rootActivity.mainFragment
        if (mainFragment != null) {
            // With leftNaviHide true, both sides get mode 3 and the retry count is zeroed;
            // otherwise left gets 1 and right gets 10 when backSettings is true, else 1. Top and
            // bottom get 4 either way, and none of this runs when mainFragment is null.
            if (leftNaviHide) {
                rootActivity.callRetryCount = 0
                mainFragment.setLeftMode(3)
                mainFragment.setRightMode(3)
            } else {
                mainFragment.setLeftMode(1)
                if (backSettings) {
                    mainFragment.setRightMode(10)
                } else {
                    mainFragment.setRightMode(1)
                }
            }
            mainFragment.setTopMode(4)
            mainFragment.setBottomMode(4)
            rootActivity.runInBackground(true)
        }
        val mainFragment2 = rootActivity.mainFragment2
        if (mainFragment2 != null) {
            rootActivity.setFragmentVisible(false)
        }
    }

    private fun bindViews(view : View) {
        contentsLinearLayout = view.findViewById(R.id.contents_linearLayout)
        headerTitleTextView = view.findViewById(R.id.header_textView)

        when (completeType) {
            0 -> {
                showAuthenticationComplete()
            }

            1 -> {
                showPasswordChangeComplete()
            }

            2 -> {
                showPasswordResetComplete()
            }
        }
    }

    private fun showPasswordResetComplete() {
        // A null contents area makes the method a no-op; removeAllViews keeps a repeated call from
        // stacking a second copy of the layout.
        val contents = contentsLinearLayout ?: return
        contents.removeAllViews()

        headerTitleTextView.text = getString(R.string.password_reset_title_text)

        // Because a non-null root is given, inflate attaches the layout to contents and returns
        // contents itself, so the lookups below search the whole contents area.
        val v = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contents)

        v.findViewById<TextView>(R.id.complete_explain_textView).text = getString(R.string.password_reset_complete_title_text)
        v.findViewById<TextView>(R.id.complete_info_textView).text = getString(R.string.password_reset_check_email_text)

        doActionButton = v.findViewById<Button>(R.id.do_action_button)
        doActionButton?.let {
            EditTextStyles.applyButtonStyle(rootActivity, it)
            it.setAnimatedClickListener(activity) {
                callback.navigate(fragmentTag, "move_user_account_login", null)
            }
        }
    }

    private fun showPasswordChangeComplete() {
        val contents = contentsLinearLayout ?: return
        contents.removeAllViews()

        headerTitleTextView.text = getString(R.string.password_reset_title_text)

        val v = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contents)

        v.findViewById<TextView>(R.id.complete_explain_textView).text = getString(R.string.password_change_complete_title)
        v.findViewById<TextView>(R.id.complete_info_textView).text = getString(R.string.password_change_complete_text)

        doActionButton = v.findViewById<Button>(R.id.do_action_button)
        doActionButton?.let {
            EditTextStyles.applyButtonStyle(rootActivity, it)
            it.setAnimatedClickListener(activity) {
                callback.navigate(fragmentTag, "move_user_account_login", null)
            }
        }
    }

    /**
     * Unlike the other two variants, the explanation and info texts are left as the layout defines
     * them; only the header and the button are set.
     */
    private fun showAuthenticationComplete() {
        val contents = contentsLinearLayout ?: return
        contents.removeAllViews()

        headerTitleTextView.text = getString(R.string.authentication_title_text)

        val v = layoutInflater.inflate(R.layout.fragment_user_account_inflate_complete, contents)

        doActionButton = v.findViewById<Button>(R.id.do_action_button)
        doActionButton?.let {
            EditTextStyles.applyButtonStyle(rootActivity, it)
            it.setAnimatedClickListener(activity) {
                callback.navigate(fragmentTag, "move_user_account_login", null)
            }
        }
    }
}
