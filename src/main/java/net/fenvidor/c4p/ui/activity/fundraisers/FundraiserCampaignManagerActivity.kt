/*
 * Lists the campaign managers of the fundraiser held in FundraiserDetailActivity's shared field,
 * loading page 1 through the view model when the screen starts and on pull-to-refresh. Loading and
 * error states arrive as LiveData. The manager list, its images and removal results arrive on Rx
 * streams that are added to disposeBag. A successful removal triggers a reload. The add button is
 * hidden on every start and shown only after a load finds the signed-in profile among the
 * managers, and it opens the manager search screen.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.activity_fundraiser_campaign_manager.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

class FundraiserCampaignManagerActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    CampaignManagerListener {

    /**
     * Resolved lazily, so the first access in bindViewModel creates it, after setContentView.
     */
    private val mViewModel by lazy { getViewModel<FundraiserDetailViewModel>() }
    private var fundraiser: Fundraiser? = null
    private lateinit var campaignAdapter: CampaignManagerAdapter
    private var isManager: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_campaign_manager)
        changeStatusBarColorRed()
        // Read once from a static field; if it is null, no load or removal is ever requested and
        // the list stays empty.
        fundraiser = FundraiserDetailActivity.fundraiser
        bindViewModel()
        initCampaign()
    }

    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener {
            back()
        }
        // Hidden on every start so the button only reappears once a fresh load confirms the user
        // is a manager.
        tvAdd.visibility = View.GONE
        tvAdd.setOnClickListener {
            if (fundraiser != null) {
                val it = Intent(this, SearchCampaignManagerActivity::class.java)
                startActivity(it)
            }
        }
        // Posting defers the call until the layout is attached, so setting isRefreshing actually
        // shows the spinner.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.isRefreshing = true
            if (fundraiser != null)
                mViewModel.getFundraiserCampaignManagers(fundraiser!!, 1)
        }
    }

    private fun initCampaign() {
        // Starts with an empty map so the list is valid before any data arrives; setData fills it
        // later.
        campaignAdapter = CampaignManagerAdapter(hashMapOf(), null, this, true, null)
        rvCampaignManager.layoutManager = LinearLayoutManager(applicationContext)
        rvCampaignManager.itemAnimator = DefaultItemAnimator()
        rvCampaignManager.adapter = campaignAdapter
    }

    private fun bindViewModel() {
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mViewModel.loading.observe(this, Observer { if (it) showLoading() else hideLoading() })
        // Both error paths stop the spinner, since no success callback will follow to clear it.
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })
        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
            mSwipeRefreshLayout.isRefreshing = false
        })

        disposeBag.add(mViewModel.getFundraiserCampaignManagerSuccess.subscribe({
            // An empty or missing result shows the empty view but leaves the adapter's previous
            // rows in place.
            if (it == null || it.data == null || it.data!!.items == null || it.data!!.items!!.size == 0) {
                rlEmpty.visibility = View.VISIBLE
                tvNodata.text = getString(R.string.no_campaign)
                mSwipeRefreshLayout.isRefreshing = false
                return@subscribe
            }

            // Publishes the latest list back to the detail screen's static field.
            FundraiserDetailActivity.dataCampaignmanagers = it
            isManager = isManager(it.data!!.items!!)
            // The non-null assertion holds because a load is only requested when fundraiser is
            // non-null.
            campaignAdapter.setData(it, fundraiser!!.manager, false)
            mSwipeRefreshLayout.isRefreshing = false
        }))

        disposeBag.add(mViewModel.getImagesCampaignManagerFundraiserSuccess.subscribe({
            if (it.isNotEmpty()) {
                campaignAdapter.setListImages(it)
            }
            mSwipeRefreshLayout.isRefreshing = false

        }))
        disposeBag.add(mViewModel.removeCampaignManagerSuccess.subscribe({
            if (it) {
                // Reloads page 1 so the removed manager disappears; a false result only stops the
                // spinner.
                onRefresh()
            }
            mSwipeRefreshLayout.isRefreshing = false

        }))
    }

    override fun onClickItem(campaignManager: FundraiserCampaignManager) {
        // Removal is sent only after the user confirms, and the dialog closes whether or not a
        // fundraiser is set.
        DialogUtil.showDialogConfirmDelete(this, View.OnClickListener {
            if (fundraiser != null) {
                mViewModel.patchRemoveCampaignManager(fundraiser!!.id, campaignManager.id)
            }
            DialogUtil.dismiss()
        })
    }

    override fun onRefresh() {
        if (fundraiser != null)
            mViewModel.getFundraiserCampaignManagers(fundraiser!!, 1)
    }

    // Shows the add button when the signed-in user is one of the managers
    fun isManager(items: List<FundraiserCampaignManager>): Boolean {
        // Returns on the first matching id and never hides the button. With no stored profile, it
        // returns false without any change.
        items.forEach {
            if (GlobalStorage.profile != null && it.id == GlobalStorage.profile!!.id) {
                tvAdd.visibility = View.VISIBLE
                return true
            }
        }
        return false
    }
}
