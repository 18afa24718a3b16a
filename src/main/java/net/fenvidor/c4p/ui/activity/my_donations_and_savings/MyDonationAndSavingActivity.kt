/*
 * Shows a donations-and-savings screen with a tab pager, loading its point data from
 * MyPointsHistoryViewModel. onCreate shows the point balance only when a stored profile has a
 * non-null id. It then subscribes to the view model in bindViewModel and only afterwards sets
 * earnType to "DONATE" and requests the data. Each non-null emission from myPointData is stored in
 * the companion pointData and runs setUpFragment, which attaches the pager adapter to the view
 * pager and tab layout. Selecting a tab switches which of two indicator views is visible, and
 * selecting the second tab also asks the pager's second fragment to load.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.google.android.material.tabs.TabLayout

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_my_donations_and_my_savings.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.changeStatusBarColor
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter.MyDonationsAndSavingsPagerAdapter
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class MyDonationAndSavingActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion object, so it outlives any one activity instance and is shared by
         * all of them. It holds the last non-null response received from myPointData.
         */
        var pointData: PointResponse? = null
    }

    /**
     * Built lazily on first use, so every run of setUpFragment reuses this same adapter instance.
     */
    private val myDonationsAndSavingsPagerAdapter: MyDonationsAndSavingsPagerAdapter by lazy {
        MyDonationsAndSavingsPagerAdapter(supportFragmentManager)
    }

    private val mViewModel: MyPointsHistoryViewModel by lazy {
        getViewModel<MyPointsHistoryViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_donations_and_my_savings)
        changeStatusBarColor(R.color.colorRed1)

        addClickEvent()
        bindViewModel()
        if (GlobalStorage.profile != null) {
            if (GlobalStorage.profile!!.id != null) {
                lnPoint.visibility = View.VISIBLE
                // Shows 0 when myPoints or available_point is null, for example before any points
                // have been stored.
                tvEarnPoints.text = (GlobalStorage.myPoints?.available_point?.toInt() ?: 0).toString()
            } else {
                lnPoint.visibility = View.GONE
            }

        } else {
            lnPoint.visibility = View.GONE
        }

        // Set before getPointsData so the request is made with this earn type.
        mViewModel.earnType = "DONATE"
        mViewModel.getPointsData()
    }

    //==============================================================================================
    // region Add click event
    //==============================================================================================
    private fun addClickEvent() {
        ivOnBack.setOnClickListener {
            finish()
        }

    }
    // endregion

    //==============================================================================================
    // region Bind ViewModel
    //==============================================================================================
    private fun bindViewModel() {
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })
        mViewModel.loading.observe(this, Observer {
        })

        // The subscription goes into disposeBag so it is released with the activity's other
        // subscriptions. The second, empty consumer drops errors from this stream.
        disposeBag.add(mViewModel.myPointData
            .subscribe(Consumer {
                it?.let {
                    pointData = it
                    // Runs on every non-null emission, not just the first.
                    setUpFragment()
                }
            }, Consumer {

            }))
    }
    // endregion

    //==============================================================================================
    // region Set up fragment with view pager
    //==============================================================================================
    private fun setUpFragment() {
        vpMyDonationsAndSavings.adapter = myDonationsAndSavingsPagerAdapter
        tlMyDonationSavings.setupWithViewPager(vpMyDonationsAndSavings)
        tlMyDonationSavings.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Only positions 0 and 1 are handled. A null tab or any other position changes
                // nothing.
                when (tab?.position) {
                    0 -> {
                        tab1.visibility = View.VISIBLE
                        tab2.visibility = View.INVISIBLE
                    }
                    1 -> {
                        tab1.visibility = View.INVISIBLE
                        tab2.visibility = View.VISIBLE
                        var fragement =
                            myDonationsAndSavingsPagerAdapter.getItem(1) as? MyDonationAndSavingFragment
                        fragement?.loadTab1()
                    }
                }

            }
        })
    }
    // endregion

}
