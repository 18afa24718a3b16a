/*
 * Loads a paged, sortable list of donations for the fundraiser held in FundraiserDetailActivity's
 * shared state, and lets the user export the donor list to an email address. Every load goes
 * through FundraiserDetailViewModel.getFundraiserDonation, and its results arrive on
 * getFundraiserDonationsSuccess. There, the shared page counter decides whether the adapter
 * replaces or appends items and whether more pages can be requested. The first load, each sort
 * dialog and pull-to-refresh all restart at page 1, while the adapter's scrollToLastItem callback
 * requests the stored next page. The status filter is dropped only when the signed-in profile's id
 * equals the fundraiser manager's id.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_fundraiser_donor.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.DonorAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ListenerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class FundraiserDonorActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, ListenerAdapter {
    /**
     * Resolved through Koin on first access, so the view model exists once bindViewModel starts
     * observing it.
     */
    val mViewModel by lazy { getViewModel<FundraiserDetailViewModel>() }
    private lateinit var donorAdapter: DonorAdapter
    /**
     * Status filter sent with every request made for a user who is not the fundraiser's manager.
     */
    val status = "SUCCEEDED"
    /**
     * Next page to request. Each reload sets it to 1, and the success handler advances it to
     * current_page + 1 while more pages remain.
     */
    var page = 1
    /**
     * The sort field and direction start as newest first, are overwritten by the sort dialogs, and
     * are also sent with the export request.
     */
    var orderBy = "createdAt"
    var orderType = "desc"
    /**
     * In each of these option lists, index 0 maps to "asc" and index 1 maps to "desc" in the
     * matching dialog handler.
     */
    var typeName = listOf("A-Z", "Z-A")
    var typeDate = listOf("Oldest date", "Latest date")
    var typeAmount = listOf("Ascending", "Descending")
    /**
     * Address used by the last export request; the export success dialog reads it later to show
     * where the list was sent.
     */
    var sentEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_donor)
        changeStatusBarColorRed()
        initViews()
        bindViewModel()
        // The adapter is created before the posted first request, because the success handlers use
        // the lateinit donorAdapter.
        initDonation(HashMap<String, String>())

        // Posting defers the work until the view is laid out, so the refresh spinner can be shown
        // before the request starts.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.isRefreshing = true
            // The fundraiser's manager sees donations of every status, others only succeeded ones
            if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
                // page is reset after the request is issued; the success handler reads it when the
                // response arrives to decide between replacing and appending.
                mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, null)
                page = 1
            } else {
                mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, status)
                page = 1
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set in onStart, so each return to the foreground replaces them with fresh
        // dialogs bound to the current state.
        ivBack.setOnClickListener { back() }
        rlSortName.setOnClickListener {
            val dialog = SelectionDialog(this, 0, typeName, getString(R.string.sort_type_name))
            dialog.listener = object : SelectionDialog.Listener {
                override fun onSelectionDialogSelected(which: Int, tag: String) {
                    // A value other than 0 or 1 keeps the previous sort but still triggers a
                    // reload from page 1.
                    when (which) {
                        0 -> {
                            orderBy = "donor.name"
                            orderType = "asc"
                        }
                        1 -> {
                            orderBy = "donor.name"
                            orderType = "desc"
                        }
                    }
                    mSwipeRefreshLayout.isRefreshing = true
                    if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, null)
                        page = 1
                    } else {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, status)
                        page = 1
                    }
                }

                override fun onSelectionDialogCanceled() {

                }
            }
            dialog.show()

        }


        rlSortDate.setOnClickListener {
            val dialog = SelectionDialog(this, 0, typeDate, getString(R.string.sort_type_date))
            dialog.listener = object : SelectionDialog.Listener {
                override fun onSelectionDialogSelected(which: Int, tag: String) {
                    when (which) {
                        0 -> {
                            orderBy = "createdAt"
                            orderType = "asc"
                        }
                        1 -> {
                            orderBy = "createdAt"
                            orderType = "desc"
                        }
                    }
                    mSwipeRefreshLayout.isRefreshing = true
                    if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, null)
                        page = 1
                    } else {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, status)
                        page = 1
                    }
                }

                override fun onSelectionDialogCanceled() {

                }
            }
            dialog.show()

        }


        rlSortAmount.setOnClickListener {
            // Only the amount dialog title is upper-cased.
            val dialog = SelectionDialog(this, 0, typeAmount, getString(R.string.sort_type_amount).toUpperCase())
            dialog.listener = object : SelectionDialog.Listener {
                override fun onSelectionDialogSelected(which: Int, tag: String) {
                    when (which) {
                        0 -> {
                            orderBy = "amount"
                            orderType = "asc"
                        }
                        1 -> {
                            orderBy = "amount"
                            orderType = "desc"
                        }
                    }
                    mSwipeRefreshLayout.isRefreshing = true
                    if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, null)
                        page = 1
                    } else {
                        mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, status)
                        page = 1
                    }
                }

                override fun onSelectionDialogCanceled() {

                }
            }
            dialog.show()

        }

        lnExport.setOnClickListener {
            // Uses the profile's email when it is non-empty; otherwise the user is asked for one.
            // The profile itself is assumed non-null here.
            if (GlobalStorage.profile!!.email != null && GlobalStorage.profile!!.email!!.length > 0) {
                sentEmail = GlobalStorage.profile!!.email!!
                mViewModel.exportDonors(FundraiserDetailActivity.fundraiser.id, sentEmail, orderBy, orderType)
            } else {
                DialogUtil.showDialogEmailExport(this, false, object : DialogUtil.ListenerOnClickButtonPopup {
                    override fun onClickOption1(content: String) {
                        sentEmail = content
                        mViewModel.exportDonors(FundraiserDetailActivity.fundraiser.id, sentEmail, orderBy, orderType)

                    }

                    // The second option closes the prompt without exporting.
                    override fun onClickOption2(content: String) {

                    }

                })
            }
        }
    }


    fun initViews() {
        tvTitle.text = this.getString(R.string.donors)
        // Viewers who did not come from their own fundraisers lose amount sorting and the bottom
        // bar.
        if (!FundraiserDetailActivity.fromMyFundraiser) {
            rlSortAmount.visibility = View.GONE
            rlBottom.visibility = View.GONE
            viewShadow.visibility = View.GONE
        }
    }

    /**
     * Starts with an empty image map; images are pushed in later through setListImages.
     */
    private fun initDonation(listImage: HashMap<String, String>) {
        donorAdapter = DonorAdapter(listImage, null, this)
        val linearLayoutManager = LinearLayoutManager(this.applicationContext)
        rvComment.layoutManager = linearLayoutManager
        rvComment.itemAnimator = DefaultItemAnimator()
        rvComment.adapter = donorAdapter

    }

    private fun bindViewModel() {
        mSwipeRefreshLayout.setOnRefreshListener(this)

        // The loading flag only toggles the base activity's loading indicator; the refresh spinner
        // is managed separately.
        mViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        // Both error streams show an alert and stop the spinner, leaving the current list and page
        // unchanged.
        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })

        mViewModel.errorResId.observe(this, Observer { errorResId ->
            showSimpleAlert(getString(errorResId))
            mSwipeRefreshLayout.isRefreshing = false
        })

        // The subscription is added to disposeBag so it is cleared together with the others.
        disposeBag.add(mViewModel.exportSuccess.subscribe {
            DialogUtil.showDialogExportSuccess(this, String.format(this.getString(R.string.export_donor_list_with_email), sentEmail), sentEmail)
        })

        disposeBag.add(mViewModel.getFundraiserDonationsSuccess.subscribe { response ->
            if (response == null || response.data == null || response.data!!.items!!.size == 0) {
                if (page == 1) {
                    rlEmpty.visibility = View.VISIBLE
                    tvNodata.text = getString(R.string.no_donors)
                }
                mSwipeRefreshLayout.isRefreshing = false
            } else {
                rlEmpty.visibility = View.GONE
                // First page replaces the list, later pages append; "true" keeps loading more
                if ((page == 1) && (page.toDouble() == response.data!!.total_page)) {
                    donorAdapter.setDataDonation(response, false)
                    mSwipeRefreshLayout.isRefreshing = false
                } else if ((page == 1) && (page < response.data!!.total_page)) {
                    donorAdapter.setDataDonation(response, true)
                    // The next page is taken from the response's current_page rather than by
                    // incrementing the local counter.
                    page = response.data!!.current_page + 1
                    mSwipeRefreshLayout.isRefreshing = false
                } else if ((page < response.data!!.total_page) && (page > 1)) {
                    donorAdapter.addDataDonation(response, true)
                    page = response.data!!.current_page + 1
                    mSwipeRefreshLayout.isRefreshing = false
                } else if (page >= response.data!!.total_page) {
                    // Once the last page is appended, passing false tells the adapter no further
                    // loading is expected.
                    donorAdapter.addDataDonation(response, false)
                    mSwipeRefreshLayout.isRefreshing = false
                } else {
                    mSwipeRefreshLayout.isRefreshing = false
                }
            }
        })

        // Images are only applied when the list is non-empty, but the spinner stops either way.
        disposeBag.add(mViewModel.getImagesDonationFundraiserSuccess.subscribe {
            if (it.size > 0) {
                donorAdapter.setListImages(it)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })
    }

    /**
     * Pull-to-refresh keeps the current sort and restarts from page 1 with the same manager check
     * as the other reloads.
     */
    override fun onRefresh() {
        if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
            mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, null)
            page = 1
        } else {
            mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, 1, orderBy, orderType, status)
            page = 1
        }
    }

    override fun onClickItem(pos: Int) {

    }

    /**
     * Requests the stored page without changing it; page advances only when the success handler
     * processes the response.
     */
    override fun scrollToLastItem() {
        if (GlobalStorage.profile?.id == FundraiserDetailActivity.fundraiser.manager?.id) {
            mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, page, orderBy, orderType, null)
        } else {
            mViewModel.getFundraiserDonation(FundraiserDetailActivity.fundraiser, page, orderBy, orderType, status)
        }
    }
}
