/*
 * Shows the user's coupons in a paged, pull-to-refresh list driven by MyCouponsViewModel. The
 * activity keeps the rows in mCoupons, passes that list to MyCouponsAdapter, and after every
 * change to the list tells the adapter. The view model pushes state back: clearData empties the
 * list, each coupons emission appends a page, and favoritedSuccess confirms a favorite toggle.
 * Adapter callbacks flow the other way, opening deal details, asking to favorite and requesting
 * more pages.
 */
package net.fenvidor.c4p.ui.activity.my_coupons

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.my_coupons.adapter.MyCouponsAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

class MyCouponsActivity : BaseActivity(), MyCouponsAdapter.Listener {

    /**
     * Holds only the most recent favorite tap, and favoritedSuccess toggles whichever row is
     * stored here when it arrives.
     */
    private var favoritePosition: Int = 0
    private val mViewModel: MyCouponsViewModel by viewModel()
    private var mCoupons: MutableList<Coupon> = ArrayList()
    private lateinit var mAdapter: MyCouponsAdapter

    companion object {
        // Set when the user leaves this screen to browse deals.
        var isBrowseDeal = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupons)

        initViews()
        bindViewModel()
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, including right after onCreate, so data is reloaded after returning
        // from deal details.
        mViewModel.refresh()
    }

    private fun initViews() {
        // Reset here so a value left by an earlier instance does not carry over.
        isBrowseDeal = false

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }


        findViewById<LinearLayout>(R.id.lnBrowse).setOnClickListener {
            isBrowseDeal = true

            finish()
        }


        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener {
            // Cleared before refreshing so rows from the old load are not mixed with the new first
            // page.
            mCoupons.clear()
            mAdapter.notifyDataSetChanged()

            mViewModel.refresh()
        }

        // mCoupons is only changed in place in this class, always followed by a notify call on the
        // adapter.
        mAdapter = MyCouponsAdapter(mCoupons)
        mAdapter.listener = this
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)

            // Errors stop the refresh spinner, which would otherwise stay visible.
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))

            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        })

        mViewModel.canLoadMore.observe(this, Observer { value ->
            mAdapter.canLoadMore = value
        })

        mViewModel.clearData.observe(this, Observer {
            mCoupons.clear()
            mAdapter.notifyDataSetChanged()
        })

        // Each emission is appended, not swapped in, so two pages of 10 give 20 rows; emptying
        // relies on clearData or the swipe handler.
        disposeBag.add(mViewModel.coupons.subscribe {
            mCoupons.addAll(it)
            mAdapter.notifyDataSetChanged()
            findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false

            // Checks the whole list, not the page, so an empty later page keeps earlier rows
            // showing.
            if (mCoupons.size == 0) {
                findViewById<LinearLayout>(R.id.lnNoItems).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.lnNoItems).visibility = View.GONE

            }
        })

        disposeBag.add(mViewModel.favoritedSuccess.subscribe {
            if (it) {
                // A null flag counts as false, so a confirmed toggle on it sets true.
                mCoupons[favoritePosition].favorited = !(mCoupons[favoritePosition].favorited ?: false)
                mAdapter.notifyItemChanged(favoritePosition)
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
            }
        })
    }

    override fun onItemClick(position: Int) {
        // Rows without a deal id do nothing; the deal is handed over through static fields of
        // DealDetailActivity set before starting it.
        if (mCoupons[position].deal != null && mCoupons[position].deal!!.id != null) {
            DealDetailActivity.locationId = null
            DealDetailActivity.id = mCoupons[position].deal!!.id!!
            DealDetailActivity.coupon = mCoupons[position]
            startActivity(Intent(this, DealDetailActivity::class.java))
        }
    }

    override fun onItemFavorite(position: Int) {
        favoritePosition = position
        // Requests the opposite of the current state; a null flag is treated as not favorited, so
        // it asks for true.
        if (mCoupons[position].favorited == true) {
            mViewModel.favorite(mCoupons[position].id, false)
        } else {
            mViewModel.favorite(mCoupons[position].id, true)
        }
    }

    override fun onLoadMore() {
        mViewModel.loadMore()
    }

}
