/*
 * Shows a points history list in one of two modes, picked by the "index" argument. Index 0 pages
 * earned points from MyPointsHistoryViewModel as soon as the view exists. Claimed coupons come
 * from MyCouponsViewModel only after loadTab1 is called. Both modes share one RecyclerView, one
 * empty-state view and one swipe refresh layout, so the streams read index when deciding whether
 * to show lnNoItems. Each mode's adapter holds a mutable list by reference: streams append or
 * clear that list, then notify the adapter. Rx subscriptions made in onViewCreated are cleared in
 * onDestroyView, and LiveData observers use the fragment as owner.
 */
package net.fenvidor.c4p.ui.activity.point

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_earned_points.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.point.ItemPoint
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsViewModel
import net.fenvidor.c4p.ui.activity.point.adapter.MyClaimedPointsHistoryAdapter
import net.fenvidor.c4p.ui.activity.point.adapter.MyEarnedPointsHistoryAdapter
import net.fenvidor.c4p.ui.activity.point.adapter.MyPointsAdapterListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class MyPointsHistoryFragment : Fragment() ,
    MyPointsAdapterListener,
    MyClaimedPointsHistoryAdapter.Listener {



    /**
     * 0 selects the earned mode; any other value takes the claimed branch on refresh, but the
     * claimed empty state is shown only for 1.
     */
    private var index: Int = 0

    /**
     * Set by loadTab1, so the claimed request and its adapter setup run at most once per fragment
     * instance.
     */
    var isLoader: Boolean = false //only perform load once time

    private var myClaimedPointsHistoryAdapter: MyClaimedPointsHistoryAdapter? = null  //Claimed
    private var myEarnedPointsHistoryAdapter: MyEarnedPointsHistoryAdapter? = null //Earned

    private val disposeBag: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Handed to the earned adapter by reference, so changes here only show after a notify call.
     */
    private val myPoints = mutableListOf<ItemPoint>()
    private var myCoupons : MutableList<Coupon>

    private val mViewModel: MyPointsHistoryViewModel by viewModel()
    //Claimed points tab data
    private val mClaimedPointViewModel: MyCouponsViewModel by viewModel()

    /**
     * page stays 1 and is used for first loads and refreshes. currentPage holds the last page
     * number emitted, so after page 2 arrives, reaching the list end requests page 3.
     */
    private var page = 1
    private var currentPage = page

    init {
        myCoupons  = mutableListOf()
    }

    companion object {
        const val TAG = "MyPointsHistoryFragment"
        /**
         * Held in the companion, so it is shared by every instance and receives each point detail
         * emitted by any of them.
         */
        var mListener: PointDataListener? = null

        /**
         * Stores index in arguments; onViewCreated reads it with !!, so an instance built without
         * this factory throws there.
         */
        fun newInstance(index: Int): MyPointsHistoryFragment {
            val fragment =  MyPointsHistoryFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_earned_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses synthetic view references, so it must run after inflation. Its lambdas read index
        // when they fire, so assigning index afterwards still takes effect.
        bindViewModel()

        index = arguments!!.getInt("index")

        // Only the earned mode loads eagerly; the claimed mode waits for loadTab1.
        if (index == 0)
        {
            mViewModel.earnType = null
            mViewModel.getPointsHistory(page)
            setUpEarnedPointsRecyclerView()
        }
    }

    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    private fun bindViewModel()
    {
        // Refresh clears the active mode's list first, so the reloaded first page replaces items
        // instead of appending to them.
        swipeRefreshLayoutMyPoints.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if(index == 0) {
                    lnNoItems.visibility = View.INVISIBLE
                    myPoints.clear()
                    mViewModel.getPointsHistory(page)
                    myEarnedPointsHistoryAdapter?.notifyDataSetChanged()
                }
                else{
                    lnNoItems.visibility = View.INVISIBLE
                    myCoupons.clear()
                    myClaimedPointsHistoryAdapter?.notifyDataSetChanged()
                    mClaimedPointViewModel.refresh()
                }
            }
        })
        // Forwards point details to the shared listener; errors are ignored.
        disposeBag.add(mViewModel.myPointData
        .subscribe({
            mListener?.onGetPointDetail(it)
        },{

        }))

        disposeBag.add(mViewModel.myPointsHistory
            .subscribe({
                // first is the page number and second that page's items, which are appended after
                // the existing ones.
                currentPage = it.first
                myPoints.addAll(it.second)
                myEarnedPointsHistoryAdapter?.notifyDataSetChanged()
                if (myPoints.isEmpty() && index == 0){ //Add in index == 0 to avoid trigger in two tab different data source
                    lnNoItems.visibility = View.VISIBLE
                }
                else{
                    lnNoItems.visibility = View.INVISIBLE
                }

            },{

            }))

        mViewModel.getError().observe(this, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })

        mViewModel.getLoading().observe(this, Observer {
            // The second argument is true only when the RecyclerView is not in a layout pass.
            myEarnedPointsHistoryAdapter?.showLoading(it, !rvEarnedPoints.isComputingLayout)
        })

        disposeBag.add(mViewModel.isCanLoadMore
            .subscribe({
                myEarnedPointsHistoryAdapter?.canLoadMore = it
                myEarnedPointsHistoryAdapter?.notifyDataSetChanged()
            }))

        // Empties the earned list and ends the refresh spinner.
        disposeBag.add(mViewModel.resetList
            .subscribe({
                myPoints.clear()
                myEarnedPointsHistoryAdapter?.notifyDataSetChanged()
                swipeRefreshLayoutMyPoints.isRefreshing = false
            })
        )

        // The claimed mode uses the host's loader; the cast throws if the host is not a
        // BaseActivity.
        mClaimedPointViewModel.getLoading().observe(this, Observer {
            if (it)
                (activity as BaseActivity).showLoading()
            else
                (activity as BaseActivity).hideLoading()
        })

        mClaimedPointViewModel.getError().observe(this, Observer {
            (activity as BaseActivity).showSimpleAlert(it.localizedMessage)
            swipeRefreshLayoutMyPoints.isRefreshing = false
        })

        mClaimedPointViewModel.getErrorResId().observe(this, Observer {
            (activity as BaseActivity).showSimpleAlert(getString(it))
            swipeRefreshLayoutMyPoints.isRefreshing = false
        })

        mClaimedPointViewModel.canLoadMore.observe(this, Observer {
            myClaimedPointsHistoryAdapter?.canLoadMore = it
            myClaimedPointsHistoryAdapter?.notifyDataSetChanged()
        })

        mClaimedPointViewModel.clearData.observe(this, Observer {
            myCoupons.clear()
            myClaimedPointsHistoryAdapter?.notifyDataSetChanged()
        })

        disposeBag.add(mClaimedPointViewModel.coupons
            .subscribe({
                // Appends each batch. If the accumulated list is still empty in tab 1, the empty
                // state is shown. The spinner stops either way.
                myCoupons.addAll(it)
                if (myCoupons.isEmpty() && index == 1){
                    myCoupons.clear()
                    myClaimedPointsHistoryAdapter?.notifyDataSetChanged()
                    lnNoItems.visibility = View.VISIBLE
                }
                else{
                    lnNoItems.visibility = View.INVISIBLE
                }
                swipeRefreshLayoutMyPoints.isRefreshing = false
            })
        )
    }


    /**
     * Both setup methods assign rvEarnedPoints, so whichever runs last owns the list.
     */
    private fun setUpEarnedPointsRecyclerView(){
        rvEarnedPoints.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        myEarnedPointsHistoryAdapter = MyEarnedPointsHistoryAdapter(myPoints)
        rvEarnedPoints.adapter = myEarnedPointsHistoryAdapter
        myEarnedPointsHistoryAdapter?.listener = this
    }

    private fun setUpClaimedPointsRecyclerView(){
        rvEarnedPoints.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        myClaimedPointsHistoryAdapter = MyClaimedPointsHistoryAdapter(myCoupons)
        rvEarnedPoints.adapter = myClaimedPointsHistoryAdapter
        myClaimedPointsHistoryAdapter?.listener = this
    }

    interface PointDataListener {
        fun onGetPointDetail(point: PointResponse)
    }

    /**
     * Called by the earned adapter at the last item; it requests the page after the last one
     * received.
     */
    override fun myPointsAdapterScrollToLastItem() {
        mViewModel.getPointsHistory(currentPage + 1)
    }

    override fun onItemClick(position: Int) {
    }

    /**
     * Paging for claimed coupons is handled inside the view model.
     */
    override fun onLoadMore() {
        mClaimedPointViewModel.loadMore()
    }

    /**
     * Entry point for the claimed mode; the isLoader guard makes repeat calls do nothing.
     */
    fun loadTab1() {
        if (!isLoader) {
            isLoader = true
            mClaimedPointViewModel.getClaimedDeals()
            setUpClaimedPointsRecyclerView()
        }
    }
}
