/*
 * Backs a ViewPager from two parallel lists that addFragment fills together, so position n gives
 * the nth fragment and the nth title. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on
 * screen is resumed.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The steps of the create-fundraiser wizard, one page per added fragment, in the order added.
 */
class CreateFundPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Public, so callers can reach a step's fragment by its position.
     */
    val fragmentList: MutableList<Fragment> = ArrayList()
    private val titleList: MutableList<String> = ArrayList()

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getPageTitle(position: Int): CharSequence = titleList[position]

    override fun getCount(): Int = fragmentList.size
}
