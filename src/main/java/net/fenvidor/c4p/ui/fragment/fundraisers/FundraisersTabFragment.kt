/*
 * Shows one tab of a paged fundraiser list, with FundraisersTabViewModel as the data source and
 * listFund as the list the adapter shares by reference. The view model pushes pages, reset signals
 * and load-more flags through Rx streams that the fragment subscribes to in onViewCreated and
 * drops in onDestroyView. Errors arrive through LiveData and are shown as alerts. The filter and
 * statuses for the request come from FundraisersFragment.filterData, keyed by this tab's type.
 * Fundraisers pass to and from the detail screen through static fields on FundraiserDetailActivity
 * instead of intent extras.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_all.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersAdapter
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersAdapterListener
import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraisersTabFragment: Fragment(), FundraisersAdapterListener {

    private val mViewModel: FundraisersTabViewModel by viewModel()
    /**
     * Used only for its error streams in onBindViewModel.
     */
    private val mViewModel2: EditFundraisersViewModel by viewModel()

    /**
     * Set from outside so the next loadFirstData call fetches again even after the first load;
     * loadFirstData sets it back to false.
     */
    var needReload: Boolean = false
    private var firstLoad: Boolean = false

    companion object {
        const val TAG = "FundraisersTabFragment"

        /**
         * Listener reloadListener
         */
        var mReloadListener: ReloadListener? = null

        /**
         * @return a new instance of FundraisersTabFragment for the given tab type, kept in its
         * arguments so a recreated fragment shows the same tab, and the given listener.
         */
        fun newInstance(type: String?, listener: AllFragmentListener): FundraisersTabFragment =
            FundraisersTabFragment().apply {
                arguments = Bundle().apply { putString("type", type) }
                setAllFragmentListener(listener)
            }
    }

    private var mListener: AllFragmentListener? = null

    fun setAllFragmentListener(listener: AllFragmentListener) {
        mListener = listener
    }

    interface AllFragmentListener {
        fun onScrollListener()
    }

    interface ReloadListener {
        fun onReloadCategory()
    }

    /**
     * Rx dispose
     */
    private val disposeBag: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private lateinit var rvAdapter: FundraisersAdapter
    /**
     * The adapter holds this same list, so every change must be followed by a notify call on
     * rvAdapter.
     */
    private var listFund: MutableList<Fundraiser> = mutableListOf()
    /**
     * Set only to 1; requests for later pages use currentPage instead.
     */
    private var page: Int = 1
    /**
     * Page number reported by the last emission, e.g. after a (2, items) pair, reaching the end
     * requests page 3.
     */
    private var currentPage: Int = 1
    private val type: String?
        get() = arguments?.getString("type")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all, container, false)
    }

    /**
     * Needs rvAdapter and the views, so it must only be called after onViewCreated. It fetches on
     * the first call and again only when needReload is true.
     */
    fun loadFirstData() {
        if (!firstLoad || needReload) {
            lnNoItems.visibility = View.GONE
            rvAll.visibility = View.VISIBLE
            firstLoad = true
            needReload = false
            page = 1
            mViewModel.getData(page)
            listFund.clear()
            rvAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // clear, unlike dispose, leaves the bag usable, so the same bag takes the new view's
        // subscriptions after onDestroyView.
        disposeBag.clear()

        rvAll.layoutManager = LinearLayoutManager(context)

        rvAdapter = FundraisersAdapter(listFund)
        rvAdapter.listener = this

        rvAll.adapter = rvAdapter

        // Pull-to-refresh starts again from page 1 and also tells the shared reload listener to
        // reload categories. The spinner is turned off only when resetList emits.
        swipeRefreshLayout.setOnRefreshListener {
            lnNoItems.visibility = View.GONE
            rvAll.visibility = View.VISIBLE

            listFund.clear()
            page = 1
            mViewModel.getData(page)
            rvAdapter.notifyDataSetChanged()
            mReloadListener?.onReloadCategory()
        }

        rvAll.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.scrollState == 1) {
                    // Only hide keyboard on user scroll
                    (activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(view.windowToken, 0)
                    // Also lets the owning screen react to the user's scroll.
                    mListener?.onScrollListener()
                }
            }
        })

        // The filter entry is keyed by tab type, with a null type falling back to "all". A page the
        // system restores after the app's process ended comes before the categories that fill
        // filterData: it has no entry then, and no filter.
        mViewModel.filter = FundraisersFragment.filterData[type ?: "all"]?.combinedFilterString()
        mViewModel.status = FundraisersFragment.filterData[type ?: "all"]?.filterStatus.orEmpty()
            .filter { it.checked }
            .map { it.value }

        // Each emission is a (page, items) pair. Items are appended, so a fresh load depends on
        // the list being cleared first. The empty-state view shows only when the combined list is
        // empty.
        disposeBag.add(mViewModel.fundraisers.subscribe { res ->
            listFund.addAll(res.second)
            currentPage = res.first
            rvAdapter.notifyDataSetChanged()
            if (listFund.size != 0) {
                lnNoItems.visibility = View.GONE
                rvAll.visibility = View.VISIBLE
            } else {
                lnNoItems.visibility = View.VISIBLE
                rvAll.visibility = View.GONE
            }
        })

        // Also the only place the refresh spinner is stopped.
        disposeBag.add(mViewModel.resetList.subscribe {
            listFund.clear()
            rvAdapter.notifyDataSetChanged()
            swipeRefreshLayout.isRefreshing = false
        })

        // Alerts on any host activity; the errors of mViewModel2 below need a BaseActivity.
        mViewModel.error.observe(viewLifecycleOwner, androidx.lifecycle.Observer { error ->
            activity?.apply {
                showSimpleAlert(error.localizedMessage)
            }
        })

        mViewModel.loading.observe(viewLifecycleOwner, androidx.lifecycle.Observer { aBoolean ->
        })


        disposeBag.add(mViewModel.loadImagesSuccess.subscribe {
            rvAdapter.notifyDataSetChanged()
        })

        // Redraws all rows so the adapter uses the new flag.
        disposeBag.add(mViewModel.isCanLoadMore.subscribe { canLoad ->
            rvAdapter.canLoadMore = canLoad
            rvAdapter.notifyDataSetChanged()
        })

        onBindViewModel()
    }

    /**
     * Subscriptions are dropped before the views they touch are destroyed.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    private fun onBindViewModel() {
        mViewModel2.error.observe(viewLifecycleOwner, androidx.lifecycle.Observer { error ->
            (activity as? BaseActivity)?.apply {
                showSimpleAlert(error.localizedMessage)
            }
        })

        // This stream carries a string resource id, resolved with getString.
        mViewModel2.errorResId.observe(viewLifecycleOwner, androidx.lifecycle.Observer { error ->
            (activity as? BaseActivity)?.also {
                it.showSimpleAlert(getString(error))
            }
        })
    }

    /**
     * True only for a non-empty adapter whose last index is fully visible. With 10 items, a last
     * completely visible position of 9 gives true, while NO_POSITION or 8 gives false. The cast
     * relies on the LinearLayoutManager set in onViewCreated.
     */
    private fun isLastItemDisplaying(recyclerView: RecyclerView): Boolean {
        if (recyclerView.adapter!!.itemCount != 0) {
            val lastVisibleItemPosition =
                (recyclerView.layoutManager as LinearLayoutManager)
                    .findLastCompletelyVisibleItemPosition()
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION
                && lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1
            ) return true
        }
        return false
    }

    /**
     * The adapter calls this on reaching the last row, which asks for the page after the one last
     * received.
     */
    override fun fundraisersAdapterScrollToLastItem() {
        mViewModel.getData(currentPage + 1)
    }

    override fun fundraisersOnClickItem(fundraiser: Fundraiser) {
        // The detail screen reads the fundraiser from this static field, so it must be set before
        // the activity starts.
        FundraiserDetailActivity.fundraiser = fundraiser
        this.startActivity(
            Intent(activity, FundraiserDetailActivity::class.java)
        )
    }

    fun updateKeyword(keyword: String) {
        // Only stored; it takes effect on the next getData call.
        mViewModel.keyword = keyword
    }

    fun needReloadForId(needReloadForId: String) {
        // Reloads page 1 only when this tab currently shows that id, and does not clear listFund
        // itself.
        if (listFund.map { it.id }.contains(needReloadForId)) {
            Log.i(
                "RELOAD",
                "Reload fundraiser list (fundraiser tab $type) for id=$needReloadForId"
            )
            mViewModel.getData(1)
        }
    }

    fun applyFilter() {
        Log.i(TAG, "Apply filter for $type")
        // Unlike onViewCreated, this uses !!, so it throws if filterData has no entry for this
        // tab.
        mViewModel.filter = FundraisersFragment.filterData[type ?: "all"]!!.combinedFilterString()
        mViewModel.status = FundraisersFragment.filterData[type ?: "all"]!!.filterStatus
            .filter { it.checked }
            .map { it.value }
        val mapped = mutableListOf<String>()
        // Collects the values of checked sub-items across all filter types.
        FundraisersFragment.filterData[type ?: "all"]!!.filterTypes.forEach { filter ->
            mapped.addAll(filter.subItems
                .filter { it.checked }
                .map { it.value })
        }
        Log.i(TAG, "Apply filter types and categories: ${mViewModel.filter}")
        Log.i(TAG, "Apply filter statuses: ${mViewModel.status.joinToString(",")}")
        // Any change of filter restarts from page 1.
        mViewModel.getData(1)
    }

    override fun onResume() {
        super.onResume()

        // A fundraiser the detail screen left behind replaces the row with the same id, redrawing
        // only that row. Nothing happens if this tab does not hold it, and since the field is not
        // cleared here, later resumes replace it again.
        if (FundraiserDetailActivity.lastFundraiserDetail != null) {
            val idx = listFund.indexOfFirst {
                it.id == FundraiserDetailActivity.lastFundraiserDetail!!.id
            }
            if (idx >= 0) {
                Log.i(TAG, "Self update fundraiser at $idx")
                listFund[idx] = FundraiserDetailActivity.lastFundraiserDetail!!
                rvAdapter.notifyItemChanged(idx)
            }
        }
    }

}
