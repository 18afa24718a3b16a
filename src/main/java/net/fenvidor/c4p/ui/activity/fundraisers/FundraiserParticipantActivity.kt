/*
 * Shows a paged, sortable list of participants for the fundraiser held in
 * FundraiserDetailActivity.fundraiser, loads it through FundraiserDetailViewModel and draws it
 * with ParticipantAdapter. Every load sends the current orderBy, orderType and enabled values.
 * Loads start from the sort dialogs, pull-to-refresh, onResume when needUpdate is set, and the
 * adapter reaching its last item. The success subscriber uses page and totalPage to decide whether
 * to replace or append rows and which page to ask for next. Export mails the list in the same
 * order, and tapping a row passes the item through static fields before opening the detail screen.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.Date

import kotlinx.android.synthetic.main.activity_fundraiser_donor.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipantItemList
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ParticipantAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ParticipantClickListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as the adapter's click and end-of-list listener and as the swipe-refresh listener, so
 * paging and refresh callbacks all land here.
 */
class FundraiserParticipantActivity : BaseActivity(), ParticipantClickListener , SwipeRefreshLayout.OnRefreshListener{


    private val mViewModel by viewModel<FundraiserDetailViewModel>()
    private lateinit var participantAdapter : ParticipantAdapter
    /**
     * Stays null in this file and is passed unchanged to every participant load.
     */
    var enabled :Boolean? = null
    /**
     * Default order is newest first by creation date. The sort dialogs overwrite both fields, and
     * export reuses them so the mailed list matches the screen.
     */
    var orderBy : String= "createdAt"
    var orderType :String= "desc"
    /**
     * Shared by all instances. needUpdate is only read and cleared here. lastUpdateAt is stamped
     * on each full reload but not read in this file.
     */
    companion object{
        var lastUpdateAt : String? =null
        var needUpdate : Boolean =false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_donor)
        changeStatusBarColorRed()
        initViews()
        bindViewModel()
        // Starts with no images and no response, so the list stays empty until the first success
        // emission fills it.
        initParticipant(hashMapOf(), null)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        ivBack.setOnClickListener {
            back()
        }
        rlSortName.setOnClickListener {
            SelectionDialog(this, data = typeName, title = getString(R.string.sort_type_name).toUpperCase()).apply {

                listener = object : SelectionDialog.Listener {

                    override fun onSelectionDialogSelected(position: Int, value: String) {
                        // Position 0 is the first label of typeName ("A-Z") and maps to ascending,
                        // position 1 to descending. Any other position keeps the previous order
                        // but still reloads.
                        if(position == 0){
                            orderBy = "firstName"
                            orderType = "asc"
                        }else if(position == 1){
                            orderBy = "firstName"
                            orderType = "desc"
                        }
                        this@FundraiserParticipantActivity.mSwipeRefreshLayout.isRefreshing =true
                        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, 1,orderBy,orderType,enabled)
                        // Resetting page to 1 makes the success handler treat the reply as a fresh
                        // first page and replace the rows instead of appending.
                        page = 1

                    }

                    override fun onSelectionDialogCanceled() {}
                }
                show()
            }
        }

        rlSortDate.setOnClickListener {
            SelectionDialog(this, data = typeDate, title = getString(R.string.sort_type_date).toUpperCase()).apply {

                listener = object : SelectionDialog.Listener {

                    override fun onSelectionDialogSelected(position: Int, value: String) {
                        if(position == 0){
                            orderBy = "createdAt"
                            orderType = "asc"
                        }else if(position == 1){
                            orderBy = "createdAt"
                            orderType = "desc"
                        }
                        this@FundraiserParticipantActivity.mSwipeRefreshLayout.isRefreshing =true
                        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, 1,orderBy,orderType,enabled)
                        page = 1
                    } 

                    override fun onSelectionDialogCanceled() {}
                }
                show()
            }

        }

        rlSortAmount.setOnClickListener {
            SelectionDialog(this, data = typeAmount, title = getString(R.string.sort_type_amount_raised).toUpperCase()).apply {

                listener = object : SelectionDialog.Listener {

                    override fun onSelectionDialogSelected(position: Int, value: String) {
                        if(position == 0){
                            orderBy = "raisedAmount"
                            orderType = "asc"
                        }else if(position == 1){
                            orderBy = "raisedAmount"
                            orderType = "desc"
                        }
                        this@FundraiserParticipantActivity.mSwipeRefreshLayout.isRefreshing =true
                        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, 1,orderBy,orderType,enabled)
                        page = 1

                    }

                    override fun onSelectionDialogCanceled() {}
                }
                show()
            }
        }

        lnExport.setOnClickListener {

            // Exports straight to the profile email when it is non-empty. Otherwise it asks for an
            // address, and only option 1 triggers the export.
            if(GlobalStorage.profile!!.email!= null && GlobalStorage.profile!!.email!!.isNotEmpty()){
                sentEmail = GlobalStorage.profile!!.email!!
                mViewModel.exportParticipants(FundraiserDetailActivity.fundraiser.id, sentEmail,orderBy,orderType)
            }else{
                DialogUtil.showDialogEmailExport(this@FundraiserParticipantActivity, false,object : DialogUtil.ListenerOnClickButtonPopup{
                    override fun onClickOption1(content: String) {
                        sentEmail = content
                        mViewModel.exportParticipants(FundraiserDetailActivity.fundraiser.id, sentEmail,orderBy,orderType)
                    }

                    override fun onClickOption2(content: String) {

                    }
                })
            }
        }
        // Initial load always starts from the first page with the default order.
        page = 1
        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, page,orderBy,orderType,enabled)
    }

    override fun onResume() {
        super.onResume()
        if(needUpdate){
            // Cleared before reloading so one flag setting causes exactly one reload.
            needUpdate = false
            lastUpdateAt = Utils.apiStringFromDate(Date())
            page = 1
            mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, page,orderBy,orderType,enabled)
        }
    }

    /**
     * The label order must match the position checks in the sort dialogs, where index 0 is
     * ascending and index 1 is descending.
     */
    var typeName :List<String> = listOf("A-Z","Z-A")
    var typeDate :List<String> = listOf("Oldest date","Latest date")
    var typeAmount :List<String> = listOf("Ascending","Descending")
    fun initViews(){
        tvTitle.text = getString(R.string.participants)

        // Outside the user's own fundraisers, the amount sort and the export bar with its shadow
        // are hidden.
        if(!FundraiserDetailActivity.fromMyFundraiser){
            rlSortAmount.visibility = View.GONE
            rlBottom.visibility = View.GONE
            viewShadow.visibility = View.GONE
        }
    }

    /**
     * Builds a new adapter and layout manager on each call. onCreate calls it once, so all later
     * data goes through setData or addData.
     */
    private fun initParticipant(listImage : HashMap<String, String>, response: FundraiserParticipantsResponse?){
        participantAdapter = ParticipantAdapter(listImage,response, this)
        val layoutManager = LinearLayoutManager(applicationContext)
        rvComment.layoutManager = layoutManager
        rvComment.itemAnimator = DefaultItemAnimator()
        rvComment.adapter = participantAdapter
    }


    private fun bindViewModel(){
        mViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        })
        // Both error paths stop the refresh spinner, so a failed load does not leave it spinning.
        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })

        mViewModel.errorResId.observe(this, Observer { resourceId ->
            showSimpleAlert(getString(resourceId))
            mSwipeRefreshLayout.isRefreshing = false
        })



        // sentEmail is read when the event arrives, so the dialog shows the last address used for
        // export.
        disposeBag.add(mViewModel.exportSuccess.subscribe {
            DialogUtil.showDialogExportSuccess(this@FundraiserParticipantActivity, String.format(getString(R.string.export_participant_list_with_email), sentEmail), sentEmail)
        })

        disposeBag.add(mViewModel.getFundraiserParticipantsSuccess.subscribe {

            // Example with totalPage 3: page 1 calls setData with true and moves page to
            // currentPage + 1 = 2. Page 2 takes the addData(true) branch and moves page to 3. Page
            // 3 falls to the last branch, calls addData(false) and leaves page at 3. The boolean
            // is true only while more pages remain.
            if(it != null && it.data != null && it.data!!.items!!.size != 0){
                rlEmpty.visibility = View.GONE
                // totalPage is compared as a floating value (1.0), while page is an Int that is
                // advanced from currentPage.
                if(page == 1 && it.data!!.totalPage == 1.0){
                    participantAdapter.setData(it, false)
                    mSwipeRefreshLayout.isRefreshing = false


                }else if(page == 1 && page < it.data!!.totalPage){
                    participantAdapter.setData(it, true)
                    page = it.data!!.currentPage +1
                    mSwipeRefreshLayout.isRefreshing = false

                }else if(page < it.data!!.totalPage && page > 1){
                    participantAdapter.addData(it, true)
                    page = it.data!!.currentPage +1
                    mSwipeRefreshLayout.isRefreshing = false

                }else{
                    if(page >= it.data!!.totalPage){
                        participantAdapter.addData(it, false)
                    }
                    mSwipeRefreshLayout.isRefreshing = false
                }

            }else{
                // The empty view appears only for an empty first page. An empty later page just
                // stops the spinner and keeps the rows already shown.
                if (page == 1) {
                    rlEmpty.visibility = View.VISIBLE
                    tvNodata.text = getString(R.string.no_participants)
                }
                mSwipeRefreshLayout.isRefreshing = false
            }
        })

        disposeBag.add(mViewModel.getImagesParticipantFundraiserSuccess.subscribe {

            // An empty image map leaves the adapter's current images in place.
            if(it.size >0){
              participantAdapter.setListImages(it)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })
    }

    override fun onClickItem(data: FundraiserParticipantItemList, image: String?) {
        FundraiserParticipantDetailActivity.data = data
        // An empty string is stored when there is no image, so the detail screen never shows the
        // image from a previous tap.
        if(image != null && image.isNotEmpty()){
            FundraiserParticipantDetailActivity.image = image
        }else{
            FundraiserParticipantDetailActivity.image = ""

        }
        startActivity(Intent(this , FundraiserParticipantDetailActivity::class.java))
    }

    var sentEmail = ""
    var page = 1
    /**
     * Requests the stored page, which the success handler has already advanced to the next page
     * number.
     */
    override fun scrollToLastItem() {
        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, page,orderBy,orderType,enabled)

    }

    override fun onRefresh() {
        // The spinner is turned off at once. The reload from page 1 then replaces the list through
        // the first-page branches.
        mSwipeRefreshLayout.isRefreshing = false
        lastUpdateAt = Utils.apiStringFromDate(Date())
        page = 1
        mViewModel.getFundraiserParticipants2(FundraiserDetailActivity.fundraiser, page,orderBy,orderType,enabled)
    }

}
