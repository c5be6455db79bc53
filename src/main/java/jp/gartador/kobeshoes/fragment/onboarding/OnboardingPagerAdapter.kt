/*
 * Supplies ViewPager2 with one CustomPageFragment per stored drawable id, in the order addPage was
 * called; null ids are ignored, so itemCount counts only the ids actually added.
 */
package jp.gartador.kobeshoes.fragment.onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class OnboardingPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private val pages: MutableList<Int> = ArrayList()

    override fun getItemCount(): Int = pages.size

    override fun createFragment(position: Int): Fragment {
        return CustomPageFragment.newInstance(pages[position])
    }

    fun addPage(resId: Int?) {
        if (resId != null) {
            pages.add(resId)
        }
    }
}
