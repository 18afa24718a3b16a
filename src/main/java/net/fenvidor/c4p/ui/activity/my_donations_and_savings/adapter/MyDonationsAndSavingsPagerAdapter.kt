/*
 * Supplies a two-tab pager. init builds one MyDonationAndSavingFragment each for indexes 0 and 1,
 * and getItem and getPageTitle return the fragment and title at the same position.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab reach the resumed state.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationAndSavingFragment

@Suppress("DEPRECATION")
class MyDonationsAndSavingsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val mFragments: MutableList<MyDonationAndSavingFragment> = ArrayList()
    private val fragmentTitleList = arrayOf("My donations","My savings")

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragmentTitleList[position]
    }

    override fun getCount(): Int {
        return NUM_ITEMS
    }

    companion object {
        /**
         * Must equal the sizes of both lists, since getItem and getPageTitle index them directly.
         */
        private const val NUM_ITEMS = 2
    }

    init {
        mFragments.add(MyDonationAndSavingFragment.newInstance(0))
        mFragments.add(MyDonationAndSavingFragment.newInstance(1))
    }
}
