/*
 * Hosts a four-page swipeable onboarding flow: setupViews fills an OnboardingPagerAdapter with
 * four drawables, links a TabLayout indicator to the ViewPager2 and wires the next and skip
 * buttons. The howToUse flag, read from the arguments in onCreate, decides how the flow ends: when
 * false, finishing navigates through the callback with "move_user_register_confirm", and when true
 * it pops the back stack. onCreateView must assign rootActivity before setupViews, because the
 * button styling uses it. onDestroyView detaches the mediator that setupViews attached, and
 * onResume resets state on the root activity.
 */
package jp.gartador.kobeshoes.fragment.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import extensions.setAnimatedClickListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles

class OnboardingFragment : AbstractCommonFragment() {
    private lateinit var rootActivity: RootActivityImpl
    private var pager: ViewPager2? = null
    private var pageAdapter: OnboardingPagerAdapter? = null
    private lateinit var tabLayout: TabLayout
    private var tabMediator: TabLayoutMediator? = null
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private var howToUse: Boolean = false

    /**
     * Relies on setupViews having assigned the pager, and throws if called before that.
     */
    private fun getCurrentPageIndex(): Int = pager!!.currentItem

    private fun setupViews(view: View) {
        pager = view.findViewById<View>(R.id.viewPager) as ViewPager2
        pageAdapter = OnboardingPagerAdapter(this).apply {
            addPage(R.drawable.onboarding_1)
            addPage(R.drawable.onboarding_2)
            addPage(R.drawable.onboarding_3)
            addPage(R.drawable.onboarding_4)
        }
        pager?.adapter = pageAdapter
        // Keeps one neighbouring page created on each side, and with view saving turned off the
        // pager keeps no saved state of its own across recreation.
        pager?.offscreenPageLimit = 1
        pager?.isSaveEnabled = false
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                pageAdapter?.let { adapter ->
                    if (position == adapter.itemCount - 1) {
                        nextButton.text = getString(R.string.onboarding_next_button_text)
                        skipButton.visibility = View.GONE
                    } else {
                        nextButton.text = getString(R.string.onboarding_next_button_text)
                        skipButton.visibility = View.VISIBLE
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        tabLayout = view.findViewById(R.id.pageIndicator)
        // The mediator makes one tab per adapter item and hands each to onConfigureTab, which
        // leaves the tabs unchanged.
        tabMediator = TabLayoutMediator(tabLayout, pager!!
        ) { tab: TabLayout.Tab, position: Int -> onConfigureTab(tab, position) }
        tabMediator?.attach()
        nextButton = view.findViewById(R.id.next_button)
        EditTextStyles.applyButtonStyle(rootActivity, nextButton)
        setAnimatedClickListener(nextButton, activity, false) { onNextClicked() }
        skipButton = view.findViewById(R.id.skip_button)
        skipButton.setOnClickListener {
            // Skipping ends the flow the same way as pressing next on the last page.
            if (!howToUse){
                this.callback.navigate(fragmentTag, "move_user_register_confirm", null)
            } else {
                rootActivity.supportFragmentManager.popBackStack()
            }
        }
    }

    private fun onConfigureTab(tab: TabLayout.Tab, position: Int) {}

    private fun onNextClicked() {
        val currentIndex = getCurrentPageIndex()
        // With four pages, index 3 finishes the flow, while indexes 0 to 2 advance one page with a
        // smooth scroll, for example from 1 to 2.
        if (currentIndex == pageAdapter!!.itemCount - 1) {
            // Last page → Finish onboarding
            if (!howToUse){
                this.callback.navigate(fragmentTag, "move_user_register_confirm", null)
            } else {
                rootActivity.supportFragmentManager.popBackStack()
            }
        } else {
            // Move to next page
            pager!!.setCurrentItem(getCurrentPageIndex() + 1, true)

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or the key are missing, howToUse stays false.
        howToUse = arguments?.takeIf {
            it.containsKey("IS_HOW_TO_USE")
        }?.getBoolean("IS_HOW_TO_USE", false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootActivity = activity as RootActivityImpl
        val view: View = inflater.inflate(R.layout.fragment_onboarding, container, false)
        setupViews(view)
        return view
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching when the view is destroyed unhooks the mediator from the old pager and tab
        // layout, and setupViews makes a new one when the view is recreated.
        tabMediator?.detach()
        tabMediator = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The retry counter reset and the header button mode changes run only when mainFragment
        // exists, and setFragmentVisible(false) is called only when mainFragment2 exists.
        rootActivity.resetBusyFlag()
        if(rootActivity.mainFragment != null) {
            rootActivity.callRetryCount = 0
            rootActivity.mainFragment!!.setLeftButtonMode(3)
            rootActivity.mainFragment!!.setLeftSubButtonMode(3)
            rootActivity.mainFragment!!.setRightButtonMode(4)
            rootActivity.mainFragment!!.setRightSubButtonMode(4)
            rootActivity.runInBackground(true)
        }
        if(rootActivity.mainFragment2 != null){
            rootActivity.setFragmentVisible(false)
        }
    }
}
