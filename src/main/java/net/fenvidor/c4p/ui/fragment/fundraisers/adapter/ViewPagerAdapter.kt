/*
 * Builds one FundraisersTabFragment per entry in types and registers itself as each page's
 * AllFragmentListener. Scroll callbacks from pages are forwarded to the ViewPagerAdapterListener,
 * if one was set. Callers can start the first load of a page and push a search keyword to every
 * page.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.fenvidor.c4p.common.extension.capitalizeWords
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersTabFragment

class ViewPagerAdapter(val types: List<String?>, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager),
    FundraisersTabFragment.AllFragmentListener  {
    /**
     * Index i holds the page for types[i]. Entries are replaced but never added or removed after
     * init, so the size stays equal to getCount().
     */
    private var mFragments: MutableList<FundraisersTabFragment>  = mutableListOf()
    private var mListener: ViewPagerAdapterListener? = null

    init {
        for (type in types) {
            mFragments.add(FundraisersTabFragment.newInstance(type, this))
        }
    }

    fun setViewpagerAdapterListener(listener: ViewPagerAdapterListener) {
        mListener = listener
    }

    override fun getCount(): Int {
        return types.size
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    /**
     * A recreated pager shows the page fragments its fragment manager kept, not those built in
     * init: those are the ones kept here.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as FundraisersTabFragment).also {
            it.setAllFragmentListener(this)
            // Replaces the entry in place, so later loadDataForItem and updateSearchKeyword calls
            // reach the fragment actually shown.
            mFragments[position] = it
        }

    override fun getPageTitle(position: Int): CharSequence {
        // The type is lowercased, then word-capitalized; "All" is used for the null type, the tab
        // of every type.
        return types[position]?.toLowerCase()?.capitalizeWords() ?: "All"
    }

    /**
     * Does nothing until setViewpagerAdapterListener has been called.
     */
    override fun onScrollListener() {
        mListener?.onViewPagerListener()
    }

    fun loadDataForItem(position: Int) {
        // The position must be in 0 until count, or the list lookup throws.
        val fragment = getItem(position) as? FundraisersTabFragment
        fragment?.loadFirstData()
    }

    fun updateSearchKeyword(keyword: String) {
        for (f in mFragments) {
            // Every page is flagged and updated, including pages that are not currently visible.
            f.needReload = true
            f.updateKeyword(keyword)
        }
    }

    interface ViewPagerAdapterListener {
        fun onViewPagerListener()
    }
}
