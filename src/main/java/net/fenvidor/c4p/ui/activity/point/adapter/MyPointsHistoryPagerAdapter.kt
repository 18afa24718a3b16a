/*
 * Backs a two-page pager, with "Earned" at position 0 and "Claimed" at position 1. Both fragments
 * are built once in init by passing their index to newInstance, and getItem returns those same
 * instances. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package net.fenvidor.c4p.ui.activity.point.adapter

import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryFragment

class MyPointsHistoryPagerAdapter(fm: androidx.fragment.app.FragmentManager)
    : androidx.fragment.app.FragmentPagerAdapter(fm, androidx.fragment.app.FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val mFragments: MutableList<MyPointsHistoryFragment> = mutableListOf()
    private val fragmentTitleList = arrayOf("Earned", "Claimed")

    init {
        mFragments.add(MyPointsHistoryFragment.newInstance(0))
        mFragments.add(MyPointsHistoryFragment.newInstance(1))
    }

    companion object {
        /**
         * Must equal the sizes of mFragments and fragmentTitleList, or an index lookup will fail.
         */
        private const val NUM_ITEMS = 2
    }

    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        return mFragments[position]
    }

    override fun getCount() = NUM_ITEMS
    override fun getPageTitle(position: Int): CharSequence? {
        return fragmentTitleList[position]
    }
}
