/*
 * Keeps fragments and titles in two lists that grow together, so that one position indexes both.
 * Only the visible tab's fragment reaches the resumed state.
 */
package net.fenvidor.c4p.ui.fragment.favorites.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The favourites tabs, one page per added fragment, titled as added.
 */
class FavoritesPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val mFragments: MutableList<Fragment> = ArrayList()
    private val mTitles: MutableList<String> = ArrayList()

    /**
     * Pages must be added before the adapter is attached, because getCount reads the list size.
     */
    fun addFragment(fragment: Fragment, title: String) {
        mFragments.add(fragment)
        mTitles.add(title)
    }

    override fun getItem(position: Int): Fragment = mFragments[position]

    override fun getPageTitle(position: Int): CharSequence = mTitles[position]

    override fun getCount(): Int = mFragments.size
}
