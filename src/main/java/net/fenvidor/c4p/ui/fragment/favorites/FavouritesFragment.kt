/*
 * Shows the user's favourites as two swipeable tabs, fundraisers and businesses, under a points
 * banner that opens the points history. onViewCreated builds the pager and shows the stored
 * points, and onShow passes any pending reload id to the fundraiser page and asks the host
 * HomeActivity to request points. The companion keeps one listener and one pending id shared by
 * every instance: the listener is set by newInstance or onAttach and handed to both pages when
 * they are first built.
 */
package net.fenvidor.c4p.ui.fragment.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.fragment.favorites.adapter.FavoritesPagerAdapter
import net.fenvidor.c4p.ui.fragment.favorites.fragments.BroweFundraiserListener
import net.fenvidor.c4p.ui.fragment.favorites.fragments.BusinessesInFavoritesFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.FundraisersInFavoritesFragment

class FavouritesFragment : HomeChildFragment() {

    /**
     * Lazy, so one adapter lives for the whole fragment instance and is reused if the view is
     * recreated.
     */
    private val favoritesAdapter by lazy { FavoritesPagerAdapter(childFragmentManager) }
    /**
     * Built on first use, once onAttach has set the companion's listener; the system recreates this
     * fragment without newInstance.
     */
    private val firstFragment by lazy { FundraisersInFavoritesFragment.newInstance(listener) }
    /**
     * Built on first use, like firstFragment; its tab selection triggers loadData.
     */
    private val secondFragment by lazy { BusinessesInFavoritesFragment.newInstance(listener) }

    companion object {
        const val TAG = "FavouritesFragment"
        /**
         * Static and lateinit: reading it before newInstance or onAttach has assigned it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var listener: BroweFundraiserListener
        /**
         * Set from outside; onShow consumes it and resets it to null so the reload is requested
         * once.
         */
        var needReloadForId: String? = null
        fun newInstance(_listener: BroweFundraiserListener): FavouritesFragment {
            // The pages built on first use read it.
            listener = _listener

            val fragment = FavouritesFragment()
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is the listener newInstance is given.
        (context as? BroweFundraiserListener)?.let { listener = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewPagerAdapter()

        requireView().findViewById<LinearLayout>(R.id.lnPoint).setOnClickListener {
            startActivity(Intent(activity, MyPointsHistoryActivity::class.java))
        }

        // Missing points count as 0.0, and toInt truncates, so 12.9 shows as 12.
        if (GlobalStorage.isLoggedIn()) {
            updatePoints((GlobalStorage.getMyPoints()?.available_point ?: 0.0).toInt())
        }
    }

    private fun initViewPagerAdapter() {
        favoritesAdapter.addFragment(
            firstFragment,
            getString(R.string.fundraiser_in_favorites)
        )
        favoritesAdapter.addFragment(
            secondFragment,
            getString(R.string.business_in_favorites)
        )

        requireView().findViewById<ViewPager>(R.id.vpFavorites).adapter = favoritesAdapter
        // Tabs are created from the adapter's pages in insertion order: fundraisers at position 0,
        // businesses at 1.
        requireView().findViewById<TabLayout>(R.id.tlMyFundraisers).setupWithViewPager(
            requireView().findViewById<ViewPager>(R.id.vpFavorites)
        )
        requireView().findViewById<TabLayout>(R.id.tlMyFundraisers)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // tab1 and tab2 act as per-tab markers; only the selected one is visible, and
                    // a null tab or any other position changes nothing.
                    when (tab?.position) {
                        0 -> {
                            requireView().findViewById<View>(R.id.tab1).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.tab2).visibility = View.INVISIBLE
                        }
                        1 -> {
                            requireView().findViewById<View>(R.id.tab2).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.tab1).visibility = View.INVISIBLE
                            // Reloads the business page on every switch to it, but only once that
                            // page is attached; reselecting the tab does nothing because
                            // onTabReselected is empty.
                            if (secondFragment.isAdded)
                                secondFragment.loadData()
                        }
                    }

                }

            })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onShow() {
        super.onShow()

        needReloadForId?.let { id ->
            if (firstFragment.isAdded)
                firstFragment.needReloadForId(needReloadForId!!)

            needReloadForId = null
        }

        // Points are only requested when hosted by HomeActivity.
        val activity = activity as? HomeActivity
        activity?.requestGetPoints()
    }

    override fun updatePoints(points: Int) {
        super.updatePoints(points)
        // Logged-out users get the banner hidden, whatever points value was passed.
        if (GlobalStorage.isLoggedIn()) {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.VISIBLE
            // Shows the points count passed in by the caller.
            requireView().findViewById<TextView>(R.id.tvEarnPoints).text =
                points.toString()
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.GONE
        }

    }
}
