/*
 * Shows the points-history screen: a header with point totals above a tab strip bound to a
 * ViewPager, whose pages come from MyPointsHistoryPagerAdapter. Before the layout is set, onCreate
 * lets content draw under a transparent status bar, then pushes the top view down by the system
 * inset. The activity stores itself in MyPointsHistoryFragment's static listener slot, and the
 * fragments report point summaries back through onGetPointDetail. That callback refreshes the
 * header labels and the shared GlobalStorage balance. Selecting the second tab swaps the tab
 * indicators and asks that page's fragment to load.
 */
package net.fenvidor.c4p.ui.activity.point

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.core.view.ViewCompat

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_my_points_history.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.activity.point.adapter.MyPointsHistoryPagerAdapter

class MyPointsHistoryActivity : BaseActivity(), MyPointsHistoryFragment.PointDataListener {
    /**
     * Built on first access in setUpFragment; the tab listener reuses this same adapter to reach
     * the second page.
     */
    private val myPointsHistoryPagerAdapter: MyPointsHistoryPagerAdapter by lazy {
        MyPointsHistoryPagerAdapter(
            this.supportFragmentManager
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are set before super.onCreate and setContentView, so the layout is drawn
        // full screen behind the status bar.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_points_history)
        addClickEvent()
        setUpFragment()
        // listen window inset to avoid overlay screen
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val mlp = topView.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin equals the status bar inset; for example, an inset of 24px moves
            // topView down by 24px so it is not hidden under the bar.
            mlp.setMargins(0, insets.systemWindowInsetTop, 0, 0)
            topView.layoutParams = mlp
            // Consuming the insets keeps them from being passed on to the child views.
            insets.consumeSystemWindowInsets()
        }
    }


    private fun addClickEvent() {
        ivOnBack.setOnClickListener {
            finish()
        }
    }

    private fun setUpFragment() {
        vpMyPointsHistory.adapter = myPointsHistoryPagerAdapter
        tlMyPointsHistory.setupWithViewPager(vpMyPointsHistory)
        // This is a static field, so every MyPointsHistoryFragment reports to this activity, and
        // it must be set before any fragment calls back.
        MyPointsHistoryFragment.mListener = this
        tlMyPointsHistory.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Only positions 0 and 1 are handled, and each shows its own indicator view; a
                // null tab or any other position changes nothing.
                when (tab?.position) {
                    0 -> {
                        tab1.visibility = View.VISIBLE
                        tab2.visibility = View.INVISIBLE
                    }

                    1 -> {
                        tab1.visibility = View.INVISIBLE
                        tab2.visibility = View.VISIBLE
                        (myPointsHistoryPagerAdapter.getItem(1) as MyPointsHistoryFragment).loadTab1()
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
    }

    override fun onGetPointDetail(point: PointResponse) {
        // The shared cache is updated only when GlobalStorage.myPoints is non-null.
        GlobalStorage.myPoints?.available_point = point?.data?.availablePoint
        // Each total is converted with toInt() before it is shown as text.
        tvPointsBalance.text = point?.data?.availablePoint?.toInt().toString()
        tvToTalPointsEarned.text = point?.data?.totalPoint?.toInt().toString()
        tvToTalPointsClaimed.text = point?.data?.spentPoint?.toInt().toString()
    }
}
