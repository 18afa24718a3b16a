/*
 * Backs a two-tab pager, "Created" and "Joined", with two FundraiserCreatedFragment instances made
 * once at construction with arguments 0 and 1. The host triggers a tab's first load through
 * loadDataForItem and pushes a search keyword to both tabs at once.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserCreatedFragment

class MyFundPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        // Must stay equal to the sizes of mFragments and fragmentTitleList, which are both indexed
        // by position.
        return NUM_ITEMS
    }

    private val mFragments: MutableList<FundraiserCreatedFragment> = mutableListOf()
    private val fragmentTitleList = arrayOf("Created", "Joined")

    init {
        mFragments.add(FundraiserCreatedFragment.newInstance(0))
        mFragments.add(FundraiserCreatedFragment.newInstance(1))
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return fragmentTitleList[position]
    }

    fun loadDataForItem(position: Int) {
        val item = getItem(position)
        if (item is FundraiserCreatedFragment) {
            item.loadFirstData()
        }
    }

    fun updateSearchKeyword(keyword: String) {
        mFragments.forEach {
            // Both tabs are flagged for reload, not just the one on screen.
            it.needReload = true
            it.updateKeyword(keyword)
        }
    }


    companion object {
        private val NUM_ITEMS = 2
    }

}
