/*
 * Shows one tab of the user's fundraisers as a paged list, where the `index` from the arguments
 * picks the data set passed to every `getData` call and also picks the empty-state text. Requests
 * go to `MyFundraisersViewModel.getData(page, index)`. Results come back on the view model's Rx
 * `myFundraisers` stream as page/items pairs and are appended to `myFundraisers`, the same list
 * instance the adapter displays. The adapter calls back here for next-page loads and item clicks.
 * A click puts the chosen `Fundraiser` in a static field of `FundraiserDetailActivity` before
 * starting the next screen. The companion flags are shared by every instance and let other screens
 * request reloads.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.disposables.CompositeDisposable

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserDonorActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.MyFundraisersAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.MyFundraisersAdapterListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraiserCreatedFragment : Fragment(), MyFundraisersAdapterListener {

    //region ___Variable___
    private val disposeBag by lazy { CompositeDisposable() }
    private val mViewModel: MyFundraisersViewModel by viewModel()

    private lateinit var myFundraiserAdapter: MyFundraisersAdapter
    /**
     * Stays false until `loadFirstData` first runs; together with `needReload` it decides whether
     * that call resets the list.
     */
    private var firstLoad: Boolean = false
    /**
     * The adapter is built on this exact instance, so items must be changed in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private var myFundraisers: MutableList<Fundraiser> = mutableListOf()
    private var index: Int = 0
    /**
     * Only ever holds 1, so fresh loads and pull-to-refresh always ask for the first page.
     */
    private var page: Int = 1
    /**
     * The page number last reported by the view model, used to request the page after it.
     */
    private var currentPage: Int = 1
    /**
     * Makes `loadTab1` issue its request at most once per instance.
     */
    var isLoader = false
    var needReload = false

    //endregion

    //region ___Lifecycle___

    companion object {
        /**
         * `onCreate` reads "index" with `!!`, so an instance created without this factory throws
         * there.
         */
        fun newInstance(index: Int): FundraiserCreatedFragment {
            val fragment = FundraiserCreatedFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * These companion flags outlive any single fragment. `isBrowseFundraiser` is set just
         * before the join tab's empty-state button finishes the activity and is reset by
         * `loadFirstData`. `shouldReloadCreatedTab` is consumed in `onResume` by the tab with
         * index 0.
         */
        var isBrowseFundraiser = false
        var shouldReloadCreatedTab = false
        const val TAG = "FundraiserCreated"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        index = arguments!!.getInt("index")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fundraiser_created, container, false)
    }

    fun loadFirstData() {
        isBrowseFundraiser = false

        // Later calls do nothing unless `needReload` has been set since the last reset. The method
        // needs the view and the adapter, so it only works after `onViewCreated`.
        if (firstLoad.not() || needReload) {
            requireView().findViewById<LinearLayout>(R.id.lnNoItems).visibility = View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).visibility =
                View.VISIBLE

            // Start load data
            firstLoad = true
            needReload = false
            page = 1
            mViewModel.getData(page, index)
            // Clearing drops the old pages, so the first page of the new load is not appended
            // after stale items.
            myFundraisers.clear()
            myFundraiserAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only tab 0 loads as soon as its view exists; the other tab waits for `loadTab1` or
        // `loadFirstData`.
        if (index == 0) {
            mViewModel.getData(page, index)
        }

        bindViewModel()
        setUpRecyclerView()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    //endregion Lifecycle

    //region ___Bind ViewModel___
    private fun bindViewModel() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyFundraisers)
            .setOnRefreshListener {
                requireView().findViewById<LinearLayout>(R.id.lnNoItems).visibility =
                    View.INVISIBLE
                // The list is emptied before the request because results are appended, not merged.
                myFundraisers.clear()
                mViewModel.getData(page, index)
                myFundraiserAdapter.notifyDataSetChanged()
            }

        // Each emission appends its items and records its page number. For example, after page 2
        // arrives, `currentPage` is 2 and the next scroll-to-end asks for page 3.
        disposeBag.add(mViewModel.myFundraisers.subscribe({ res ->
            currentPage = res.first
            myFundraisers.addAll(res.second)
            myFundraiserAdapter.notifyDataSetChanged()

            // The empty-state text and button action are set again on every emission. Tab 1 offers
            // browsing; every other index offers creating a fundraiser.
            if (index == 1) {
                requireView().findViewById<TextView>(R.id.tvNodata).text =
                    activity!!.getString(R.string.no_data_join_fundraiser)
                requireView().findViewById<TextView>(R.id.tvButtonNodata).text =
                    activity!!.getString(R.string.btn_browse_fundraisers)
                requireView().findViewById<LinearLayout>(R.id.lnBrowseFundraisers).setOnClickListener {
                    // BrowseFundraisers
                    isBrowseFundraiser = true
                    activity!!.finish()
                }
            } else {
                requireView().findViewById<TextView>(R.id.tvNodata).text =
                    activity!!.getString(R.string.no_data_create_fundraiser)
                requireView().findViewById<TextView>(R.id.tvButtonNodata).text =
                    activity!!.getString(R.string.btn_browse_start_fundraiser)
                requireView().findViewById<LinearLayout>(R.id.lnBrowseFundraisers).setOnClickListener {
                    // CreateFundraisers
                    val intent = Intent(activity, CreateFundraiserActivity::class.java)
                    startActivity(intent)
                }
            }

            if (myFundraisers.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.lnNoItems).visibility = View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.lnNoItems).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).visibility =
                    View.INVISIBLE
            }

        }, {

        }))

        // LiveData observers tied to `viewLifecycleOwner` are removed with the view, unlike the Rx
        // subscriptions, which depend on `disposeBag`.
        mViewModel.error.observe(viewLifecycleOwner, Observer {
            activity?.let { act -> act.showSimpleAlert(it.localizedMessage) }
        })

        mViewModel.loading.observe(viewLifecycleOwner, Observer {
            // RecyclerView throws if the adapter is notified while it is computing a layout, so
            // the adapter is told whether that is happening now.
            val isComputingLayout = requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).isComputingLayout
            myFundraiserAdapter.showLoading(it, !isComputingLayout)
        })

        disposeBag.add(mViewModel.loadImagesSuccess.subscribe {
            myFundraiserAdapter.notifyDataSetChanged()
        })

        disposeBag.add(mViewModel.isCanLoadMore.subscribe {
            myFundraiserAdapter.canLoadMore = it
            myFundraiserAdapter.notifyDataSetChanged()
        })

        // This is the only place that stops the pull-to-refresh spinner.
        disposeBag.add(mViewModel.resetList.subscribe {
            myFundraisers.clear()
            myFundraiserAdapter.notifyDataSetChanged()

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMyFundraisers).isRefreshing =
                false
        })
    }

    //endregion Bind ViewModel

    //region ___Private methods___
    private fun setUpRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapter takes the shared `myFundraisers` list, so every later `notify…` call
        // reflects changes made to it here.
        this.myFundraiserAdapter = MyFundraisersAdapter(myFundraisers)
        requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers).adapter = myFundraiserAdapter

        // Routes scroll-to-end and click events back to this fragment's overrides.
        myFundraiserAdapter.listener = this
    }

    override fun fundraisersAdapterScrollToLastItem() {
        // Uses `currentPage`, not `page`, so paging follows the last page actually delivered.
        mViewModel.getData(currentPage + 1, index)
    }

    //endregion Private

    //region __MyFundraisersAdapterListener___
    override fun onClick(position: Int) {
        // `position` must be a valid index into `myFundraisers`. The detail screen reads the
        // static field rather than an intent extra.
        FundraiserDetailActivity.fundraiser = myFundraisers[position]
        val intent = Intent(activity, FundraiserDetailActivity::class.java)
        // True only for the tab with index 0.
        intent.putExtra("FundraiserCreated", index == 0)
        this.startActivity(intent)
    }

    override fun onClickDonors(position: Int) {
        FundraiserDetailActivity.fundraiser = myFundraisers[position]
        startActivity(Intent(activity, FundraiserDonorActivity::class.java))
    }

    override fun onClickParticipants(position: Int) {
        FundraiserDetailActivity.fundraiser = myFundraisers[position]
        startActivity(Intent(activity, FundraiserParticipantActivity::class.java))
    }
    //endregion MyFundraisersAdapterListener


    fun updateKeyword(name: String) {
        // Only stores the keyword; it takes effect on the next `getData` call.
        mViewModel.name = name
    }

    fun needReloadForId(needReloadForId : String) {
        // Reloads only when a fundraiser with this id is currently listed.
        if (myFundraisers.map { it.id }.contains(needReloadForId)) {
            page = 1
            mViewModel.getData(page, index)
        }
    }

    fun loadTab1() {
        if (!isLoader) {
            isLoader = true
            mViewModel.getData(page, index)
        }
    }

    override fun onResume() {
        super.onResume()

        // Update fundraiser if available
        if (FundraiserDetailActivity.lastFundraiserDetail != null) {
            // After returning from the detail screen, the matching item is replaced in place.
            // `lastFundraiserDetail` is not cleared here, so this check repeats on every resume.
            val foundIndex = myFundraisers.indexOfFirst {
                it.id == FundraiserDetailActivity.lastFundraiserDetail!!.id
            }

            if (foundIndex >= 0) {
                Log.i(TAG, "Self update fundraiser at $foundIndex")
                myFundraisers[foundIndex] = FundraiserDetailActivity.lastFundraiserDetail!!
                // Refreshing one row keeps the scroll position, where a full data-set change could
                // disturb it.
                myFundraiserAdapter.notifyItemChanged(foundIndex)
            }
        }

        if (shouldReloadCreatedTab && index == 0) {
            // The flag is cleared before the request, so one request triggers exactly one reload.
            shouldReloadCreatedTab = false

            page = 1
            mViewModel.getData(page, index)
        }
    }
}
