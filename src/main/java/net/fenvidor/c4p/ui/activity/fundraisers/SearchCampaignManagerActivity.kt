/*
 * Lets the user search for people and add them as campaign managers of a fundraiser, which is read
 * from static fields on FundraiserDetailActivity. A search stores the keyword on the view model
 * and requests page 1. Results arrive on the getUserSuccess stream and are either set into or
 * appended to the adapter, depending on the shared `page` counter. With a blank keyword, the
 * adapter gets no search result and still receives the fundraiser manager and the current campaign
 * managers. Tapping a user posts an add request; on success the manager list is refetched and the
 * tapped row redrawn.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.functions.Consumer

import kotlin.collections.mutableListOf

import kotlinx.android.synthetic.main.activity_search_campaign_manager.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.request.AddCampaignManagerRequest
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.Profile
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.SearchUsersAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.SearchUsersListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SearchCampaignManagerActivity : BaseActivity(),
    SwipeRefreshLayout.OnRefreshListener, SearchUsersListener {

    /**
     * Holds the next page to request. Each new search resets it to 1, and it advances to
     * current_page + 1 only after a page that has more pages after it.
     */
    private var page: Int = 1


    //SearchUsersAdapter
    private lateinit var searchUsersAdapter: SearchUsersAdapter

    //data
    var fundraiser: Fundraiser? = null
    /**
     * Every setData call dereferences this with !!, so it and its data.items must be non-null
     * before onStart. It is replaced whenever a refetch returns a non-empty list.
     */
    var fundraiserCampaignManagerResponse: FundraiserCampaignManagerResponse? = null


    /**
     * Holds the adapter position of the last tapped row, which is redrawn after the manager list
     * is refetched. It stays -1 until a tap happens.
     */
    private var positionRefesh: Int = -1

    private val mViewModel: FundraiserDetailViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_campaign_manager)

        changeStatusBarColorWhite()
        bindViewModel()
        // Both values come from static fields on FundraiserDetailActivity and are read before
        // initCampaign, which dereferences them with !!.
        fundraiser = FundraiserDetailActivity.fundraiser
        fundraiserCampaignManagerResponse = FundraiserDetailActivity.dataCampaignmanagers

        initCampaign()
    }

    override fun onStart() {
        super.onStart()

        ivBack.setOnClickListener {
            back()
        }

        // Running this in onStart repeats the current search whenever the screen becomes visible
        // again. A blank field shows only the existing managers and hides the empty view.
        if (etSearchManager.text.isNotBlank()) {
            onSearch(etSearchManager.text.toString())
        } else {
            rlEmpty.visibility = View.GONE
            searchUsersAdapter.setData(
                null,
                fundraiser!!.manager,
                fundraiserCampaignManagerResponse!!.data!!.items!!,
                false
            )
        }
        // The listener is reassigned on every onStart. Only the IME search action does anything,
        // but it returns true for every action, so the editor never handles actions itself.
        etSearchManager.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    etSearchManager.clearFocus()
                    if (etSearchManager.text.isNotBlank()) {
                        onSearch(etSearchManager.text.toString())
                    } else {
                        rlEmpty.visibility = View.GONE
                        searchUsersAdapter.setData(
                            null,
                            fundraiser!!.manager,
                            fundraiserCampaignManagerResponse!!.data!!.items!!,
                            false
                        )
                    }
                }
                return true
            }
        })
    }


    /**
     * The adapter starts with an empty map and no search result. It calls back into this activity
     * through SearchUsersListener.
     */
    private fun initCampaign() {
        searchUsersAdapter = SearchUsersAdapter(
            hashMapOf(), null, fundraiser!!.manager,
            fundraiserCampaignManagerResponse!!.data!!.items!!,this
        )
        val maRecyclerLayoutManager =
            LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        rvCampaignManager.layoutManager = maRecyclerLayoutManager
        rvCampaignManager.itemAnimator = DefaultItemAnimator()
        rvCampaignManager.adapter = searchUsersAdapter

    }

    private fun bindViewModel() {
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mViewModel.loading.observe(this, Observer { loading ->
            if (loading) {
                this.showLoading()
            } else {
                this.hideLoading()
            }
        })

        // Both error streams show an alert and stop the pull-to-refresh spinner. Otherwise the
        // spinner could stay visible after a failed search.
        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })
        mViewModel.errorResId.observe(this, Observer { errorResId ->
            showSimpleAlert(getString(errorResId))
            mSwipeRefreshLayout.isRefreshing = false
        })
        // Chooses set or append from `page` and total_page. For example, with total_page 3: page 1
        // calls setData with more=true and page becomes 2; page 2 calls addData(true) and page
        // becomes 3; page 3 is >= 3, so it calls addData(false) and page stays 3. If total_page is
        // 1, the first branch sets the data with no further loading.
        disposeBag.add(mViewModel.getUserSuccess.subscribe(Consumer { result ->
            if (result != null && result.data != null && result.data!!.items!!.size != 0) {
                rlEmpty.visibility = View.GONE
                // Comparing the doubles is the same as checking total_page == 1.
                if (page == 1 && result.data!!.total_page.toDouble() == 1.toDouble()) {
                    searchUsersAdapter.setData(
                        result,
                        fundraiser!!.manager,
                        fundraiserCampaignManagerResponse!!.data!!.items!!,
                        false
                    )
                    mSwipeRefreshLayout.isRefreshing = false
                } else if (page == 1 && page < result.data!!.total_page) {
                    searchUsersAdapter.setData(
                        result,
                        fundraiser!!.manager,
                        fundraiserCampaignManagerResponse!!.data!!.items!!,
                        true
                    )
                    page = result.data!!.current_page + 1
                    mSwipeRefreshLayout.isRefreshing = false
                } else if (page < result.data!!.total_page && page > 1) {
                    searchUsersAdapter.addData(result, true)
                    page = result.data!!.current_page + 1
                    mSwipeRefreshLayout.isRefreshing = false
                } else if (page >= result.data!!.total_page) {
                    searchUsersAdapter.addData(result, false)
                    mSwipeRefreshLayout.isRefreshing = false
                } else {
                    mSwipeRefreshLayout.isRefreshing = false
                }

            } else {
                // An empty or null result clears the search rows and shows the no-results text
                // only on page 1. On a later page it just stops the spinner, so rows already
                // loaded stay.
                if (page == 1) {
                    searchUsersAdapter.setData(
                        null,
                        fundraiser!!.manager,
                        fundraiserCampaignManagerResponse!!.data!!.items!!,
                        false
                    )
                    rlEmpty.visibility = View.VISIBLE
                    tvNodata.text = getString(R.string.no_results)
                }

                mSwipeRefreshLayout.isRefreshing = false
            }

        })
        )

        // The image list is forwarded only when it has entries. The spinner stops in either case.
        disposeBag.add(mViewModel.getImagesUserFundraiserSuccess.subscribe(Consumer { result ->
            if (result.size > 0) {
                searchUsersAdapter.setListImages(result)
            }
            mSwipeRefreshLayout.isRefreshing = false
        })
        )

        // After a successful add, page 1 of the fundraiser's campaign managers is fetched again.
        // The result comes back on the stream handled below.
        disposeBag.add(mViewModel.addCampaignManagerSuccess.subscribe(Consumer { result ->
            if (result) {
                mViewModel.getFundraiserCampaignManagers(fundraiser!!, 1)
            }
        }))


        // Only a non-empty refetch replaces the stored response and the adapter's manager list.
        // Only the tapped row at positionRefesh is redrawn, not the whole list.
        disposeBag.add(
            mViewModel.getFundraiserCampaignManagerSuccess.subscribe(
                Consumer { result ->
                    if (result != null && result.data != null && result.data!!.items != null && result.data!!.items!!.size != 0) {
                        fundraiserCampaignManagerResponse = result
                        searchUsersAdapter.setDataRefeshItemCampaign(
                            result.data!!.items!!
                        )
                        searchUsersAdapter.notifyItemChanged(positionRefesh)
                    }


                })
        )
    }


    /**
     * The adapter calls this when a user row is tapped. A request carrying that single id is sent
     * only when both the fundraiser and the profile id are present.
     */
    override fun onClickItem(position: Int, campaignManager: Profile) {
        positionRefesh = position
        if (fundraiser != null && campaignManager.id != null) {
            mViewModel.postAddCampaignManager(
                fundraiser!!.id,
                AddCampaignManagerRequest(
                    mutableListOf(
                        campaignManager.id
                    )
                )
            )
        }
    }

    /**
     * The adapter calls this at the end of the list. It asks for the page held in `page`, with the
     * keyword left on the view model by the last onSearch.
     */
    override fun scrollToLastItem() {
        mViewModel.getUsers(page)
    }

    /**
     * On pull-to-refresh, a blank keyword restores the manager-only list and stops the spinner at
     * once. Otherwise the spinner is stopped by the result or error handlers.
     */
    override fun onRefresh() {
        if (etSearchManager.text.isNotBlank()) {
            onSearch(etSearchManager.text.toString())
        } else {
            rlEmpty.visibility = View.GONE
            searchUsersAdapter.setData(
                null,
                fundraiser!!.manager,
                fundraiserCampaignManagerResponse!!.data!!.items!!,
                false
            )
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * getUsers takes only a page number, so the keyword must be set on the view model before the
     * request. Setting `page` to 1 first makes the result handler replace rows rather than append
     * them.
     */
    private fun onSearch(key: String) {
        mViewModel.keyword = key
        page = 1
        mViewModel.getUsers(page)
    }

}
