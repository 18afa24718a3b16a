/*
 * Shows a paged list of update entries for the fundraiser held in
 * FundraiserDetailActivity.fundraiser, loaded through FundraiserDetailViewModel. onCreate wires
 * the observers and an empty LogAdapter, and onStart shows the write bar only to the fundraiser's
 * manager and then requests page 1. Results arrive on getFundraiserLogsSuccess, where the page
 * field decides whether to replace or append and moves on to the next page. The adapter calls
 * scrollToLastItem to fetch the stored page, and pull to refresh resets it to 1. Image maps arrive
 * on two separate streams and are handed to the adapter.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.activity_fundraiser_log.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.LogAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.LogListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class FundraiserLogActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, LogListener {
    private val mViewModel: FundraiserDetailViewModel by lazy { getViewModel<FundraiserDetailViewModel>() }
    /**
     * Next page to request: 1 before the first load and after a refresh, then set to current_page
     * + 1 by the success handler while more pages remain.
     */
    private var page = 1
    private lateinit var logAdapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_log)
        changeStatusBarColorRed()
        tvTitle.text = "Updates"
        // Hidden by default and shown in onStart only when the signed-in profile's id equals the
        // fundraiser manager's id.
        lnBottom.visibility = View.GONE
        edComment.hint = "Write update"
        bindViewModel()
        // The adapter must exist before any log or image result arrives; it starts with empty
        // image maps that the image streams fill later.
        initComment(hashMapOf(), hashMapOf())
    }

    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener { back() }
        if (GlobalStorage.profile != null) {
            if (GlobalStorage.profile!!.id == FundraiserDetailActivity.fundraiser.manager!!.id) {
                lnBottom.visibility = View.VISIBLE
            }
        }
        edComment.setOnClickListener {
            val intent = Intent(this, FundraiserWriteLogActivity::class.java)
            startActivity(intent)
        }

        // post defers the work until the layout is attached, so the spinner shows; because onStart
        // runs again when the activity returns, coming back from the write screen reloads page 1.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.isRefreshing = true
            page = 1
            mViewModel.getFundraiserLogs(FundraiserDetailActivity.fundraiser, page)
        }
    }

    private fun initComment(listImage: HashMap<String, String>, listImageDetail: HashMap<String, String>) {
        val manager = LinearLayoutManager(applicationContext)
        logAdapter = LogAdapter(listImage, listImageDetail, null, this)
        rvComment.layoutManager = manager
        rvComment.itemAnimator = DefaultItemAnimator()
        rvComment.adapter = logAdapter
    }

    private fun bindViewModel() {
        mSwipeRefreshLayout.setOnRefreshListener(this)

        mViewModel.loading.observe(this, Observer {
            when (it) {
                true -> showLoading()
                else -> hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer { err ->
            showSimpleAlert(err.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })

        mViewModel.errorResId.observe(this, Observer { resId ->
            showSimpleAlert(getString(resId))
            mSwipeRefreshLayout.isRefreshing = false
        })

        disposeBag.add(mViewModel.getFundraiserLogsSuccess.subscribe { response ->
            if (response?.data == null || response.data.items!!.size == 0) {
                if (page == 1) {
                    rlEmpty.visibility = View.VISIBLE
                    tvNodata.text = getString(R.string.no_log)
                }
                mSwipeRefreshLayout.isRefreshing = false
                return@subscribe
            }
            rlEmpty.visibility = View.GONE
            // page 1 replaces the adapter data, later pages are appended
            if (page == 1 && response.data.total_page == 1.0) {
                logAdapter.setData(response, false)
                mSwipeRefreshLayout.isRefreshing = false
                return@subscribe
            } else if (page == 1 && page < response.data.total_page) {
                logAdapter.setData(response, true)
                // current_page and total_page are compared as doubles, so the next page is
                // converted back to Int.
                page = (response.data.current_page + 1).toInt()
                mSwipeRefreshLayout.isRefreshing = false
                return@subscribe
            } else if (page < response.data.total_page && page > 1) {
                logAdapter.addData(response, true)
                page = (response.data.current_page + 1).toInt()
                mSwipeRefreshLayout.isRefreshing = false
                return@subscribe
            } else if (page >= response.data.total_page) {
                logAdapter.addData(response, false)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })

        disposeBag.add(mViewModel.getImagesLogFundraiserSuccess.subscribe { map ->
            if (map.size > 0) {
                logAdapter.setListImages(map)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })

        disposeBag.add(mViewModel.getImagesLogDetailFundraiserSuccess.subscribe { map ->
            if (map.size > 0) {
                logAdapter.setListImagesDetail(map)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })
    }

    override fun onClickItem(pos: Int) {

    }

    override fun scrollToLastItem() {
        // Loads whatever page the success handler last stored.
        mViewModel.getFundraiserLogs(FundraiserDetailActivity.fundraiser, page)
    }

    override fun onRefresh() {
        // Resetting to 1 makes the next success replace the adapter data instead of appending to
        // it.
        page = 1
        mViewModel.getFundraiserLogs(FundraiserDetailActivity.fundraiser, page)
    }
}
