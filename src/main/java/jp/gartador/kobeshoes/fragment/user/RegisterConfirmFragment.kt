/*
 * Shows the registration confirmation screen, whose buttons lead either to the member registration
 * route or to the account registration route. bindViews wires the three buttons and then chooses,
 * from the use_account_login string resource, which of them and whether the title are visible.
 * onResume configures the host activity's main fragments each time the screen returns.
 */
package jp.gartador.kobeshoes.fragment.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import extensions.setAnimatedClickListener
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment

class RegisterConfirmFragment : AbstractCommonFragment() {
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var titleTextView: TextView
    private lateinit var registerButton: Button
    private lateinit var startButton: Button
    private lateinit var skipButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootActivity = getActivity() as RootActivityImpl

        val view = inflater.inflate(R.layout.fragment_user_register_confirm, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        rootActivity.resetBusyFlag()

        // Unlike the completion screen, the modes here are fixed: both sides 3, top and bottom 4,
        // and the retry count is zeroed whenever mainFragment exists.
        val mainFragment = rootActivity.mainFragment
        if (mainFragment != null) {
            rootActivity.callRetryCount = 0
            mainFragment.setLeftMode(3)
            mainFragment.setRightMode(3)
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
        titleTextView = view.findViewById(R.id.register_confirm_title_textView)
        registerButton = view.findViewById(R.id.do_register_button)
        registerButton.setAnimatedClickListener(activity) {
            // Members get both register flow flags set before navigating to member_regist with an
            // empty bundle; non-members go to the account registration route with no arguments.
            if (rootActivity.isMember) {
                rootActivity.isRegisterFlow = true
                rootActivity.isRegisterFlowStart = true
                callback.navigate(fragmentTag, "member_regist", Bundle())
            } else {
                callback.navigate(fragmentTag, "move_user_account_register", null)
            }
        }
        startButton = view.findViewById(R.id.start_button)
        // Start and skip lead to the same route as a member's register press, but without setting
        // the register flow flags.
        startButton.setAnimatedClickListener(activity) {
            callback.navigate(fragmentTag, "member_regist", Bundle())
        }
        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setAnimatedClickListener(activity) {
            callback.navigate(fragmentTag, "member_regist", Bundle())
        }

        // The resource is parsed with toInt, so a non-numeric value throws NumberFormatException
        // while the view is being created.
        val useAccount = getString(R.string.use_account_login)
        // A value of 1 shows the title, register and skip and hides start; any other number shows
        // only start, so exactly one of the two arrangements is on screen.
        if (useAccount.toInt() == 1) {
            titleTextView.visibility = View.VISIBLE
            startButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
        } else {
            titleTextView.visibility = View.GONE
            startButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            skipButton.visibility = View.GONE
        }
    }
}
