/*
 * Shows the user's favorite fundraisers in a paged, pull-to-refresh list, and lets them open one
 * or unmark it. The view model sends pages through Rx streams that append to listFund. The adapter
 * is built on that same list, so each change to listFund is followed by notifyDataSetChanged.
 * Unmark taps go through a throttled subject that sends the request and then removes the row.
 * Other screens leave changes in the companion's shared lists, which onResume applies and then
 * empties.
 */
package net.fenvidor.c4p.ui.fragment.favorites.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_fundraisers_in_favorites.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.fragment.favorites.FundraisersInFavoritesViewModel
import net.fenvidor.c4p.ui.fragment.favorites.adapter.FundraisersInFavoritesAdapter
import net.fenvidor.c4p.ui.fragment.favorites.adapter.FundraisersInFavoritesListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraisersInFavoritesFragment : Fragment(), FundraisersInFavoritesListener {

    companion object {
        const val TAG = "FundraisersInFavoritesFragment"

        /**
         * Held in the companion, so the latest newInstance call sets it for every instance of this
         * fragment.
         */
        private lateinit var listener: BroweFundraiserListener

        fun newInstance(_listener: BroweFundraiserListener): FundraisersInFavoritesFragment {
            listener = _listener
            return FundraisersInFavoritesFragment()
        }

        /**
         * Shared across screens: on the next onResume, rows whose ids appear here are removed, and
         * entries in markedFundraisers are inserted at the top; both lists are then cleared.
         */
        var fundraisers = mutableListOf<Fundraiser>()
        var markedFundraisers = mutableListOf<Fundraiser>()
    }

    private lateinit var adapter: FundraisersInFavoritesAdapter
    private var listFund = mutableListOf<Fundraiser>()
    private val mViewModel by viewModel<FundraisersInFavoritesViewModel>()
    private val mUnMarkViewModel by viewModel<FundraiserDetailViewModel>()

    /**
     * Carries adapter positions of unmark taps.
     */
    private val deleteSubject = PublishSubject.create<Int>()
    /**
     * One request object is reused; only its ids are replaced for each unmark.
     */
    private var requestFavorites = FavoritesRequest(emptyList<String>(), "FUNDRAISER")
    private val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_fundraisers_in_favorites, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().rvFundraisersInFavorites.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = FundraisersInFavoritesAdapter(listFund)
        requireView().rvFundraisersInFavorites.adapter = adapter
        adapter.setUpListener(this)

        requireView().lnBrowseFundraisers.setOnClickListener {
            listener.goFundraiser()
        }

        requireView().swipeRefreshLayoutInFavorites.apply {
            setOnRefreshListener {
                // Cleared before asking again from offset 0, so the first page is not appended
                // after stale rows.
                listFund.clear()
                mViewModel.getData(0)
                adapter.notifyDataSetChanged()
            }
        }

        // Only the first tap in each 600 ms window is handled; taps at 0 ms and 300 ms unmark one
        // row, and a tap at 700 ms is handled again.
        disposeBag.add(deleteSubject.throttleFirst(600, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            // The id must be read before deleteFundraiser removes the row at that position.
            requestFavorites.ids = listOf(listFund[it].id)
            mUnMarkViewModel.unMarkFavorites(requestFavorites)
            adapter.deleteFundraiser(it)
        })

        disposeBag.add(mViewModel.fundraisers.subscribe{
            // Pages are appended, so the empty view shows only when no page has added anything.
            listFund.addAll(it)
            adapter.notifyDataSetChanged()
            if (listFund.isEmpty()){
                requireView().lnNoItems.visibility = View.VISIBLE
            } else {
                requireView().lnNoItems.visibility = View.GONE
            }
        })

        disposeBag.add(mViewModel.resetList.subscribe{
            listFund.clear()
            adapter.notifyDataSetChanged()
            // Ends the swipe spinner started by a pull-to-refresh.
            requireView().swipeRefreshLayoutInFavorites.isRefreshing = false
        })

        mViewModel.error.observe(viewLifecycleOwner, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })

        mViewModel.loading.observe(viewLifecycleOwner, Observer {
            // Any loading update hides the empty placeholder.
            requireView().lnNoItems.visibility = View.GONE
        })

        disposeBag.add(mViewModel.loadImagesSuccess.subscribe{ adapter.notifyDataSetChanged() })
        disposeBag.add(mViewModel.isCanLoadMore.subscribe{
            adapter.canLoadMore = it
            adapter.notifyDataSetChanged()
        })

        mViewModel.getData(0)

    }

    override fun onResume() {
        super.onResume()
        // The same fundraiser may have been added more than once, so duplicates are dropped before
        // use.
        val distinctFundraisers = fundraisers.distinct()
        val distinctMarkedFundraisers = markedFundraisers.distinct()

        // Walks backward, so removeAt never shifts an index that has not been checked yet.
        for (i in listFund.size-1 downTo 0) {
            if (distinctFundraisers.map{it.id}.contains(listFund[i].id)) {
                listFund.removeAt(i)
            }
        }
        fundraisers.clear()
        // Each item goes in at index 0, so marked [A, B] ends up as B, A at the top.
        for (fundraiser in distinctMarkedFundraisers) {
            listFund.add(0, fundraiser)
        }
        markedFundraisers.clear()
        adapter.notifyDataSetChanged()
        // The empty view is only re-evaluated when something was actually applied.
        if (distinctFundraisers.isNotEmpty() || distinctMarkedFundraisers.isNotEmpty())
            requireView().lnNoItems.visibility = if (listFund.isEmpty()) View.VISIBLE else View.GONE

    }

    override fun onDestroyView() {
        // clear() disposes the subscriptions but keeps the container usable, so a new view can add
        // to it again.
        disposeBag.clear()
        super.onDestroyView()
    }

    // Called when last position is reached, need to load more items:
    override fun fundraisersAdapterScrollToLastItem() {
        // Passes the number of rows already held; with 20 rows this calls getData(20).
        mViewModel.getData(listFund.size)
    }

    override fun onLikeIconClicked(position: Int) {
        deleteSubject.onNext(position)
    }

    override fun onNoItems() {
        requireView().lnNoItems.visibility = View.VISIBLE
    }

    override fun onItemCliked(position: Int) {
        // Hands the tapped item to the detail screen through its fundraiser property before
        // starting it.
        FundraiserDetailActivity.fundraiser = listFund[position]
        startActivity(Intent(activity, FundraiserDetailActivity::class.java))
    }

    fun needReloadForId(needReloadForId: String){
            // Reloads from offset 0 only when the changed id is currently in the list.
            if (listFund.map{it.id}.contains(needReloadForId)){
                Log.i("RELOAD", "Reload fundraiser list (favorite) for id=$needReloadForId")
                mViewModel.getData(0)
            }
        }

}
