/*
 * Shows the user's favorite businesses in a flexbox row grid, pages them in through
 * FundraisersInFavoritesViewModel, and un-favorites them through FundraiserDetailViewModel.
 * onViewCreated builds the adapter, the refresh and like-tap handling, and the Rx subscriptions
 * held in disposeBag, which onDestroyView clears. Incoming pages are appended to listBusinesses,
 * the list handed to the adapter, and each change to it is followed by notifyDataSetChanged. The
 * companion lists gather businesses favorited or un-favorited on other screens, and onResume
 * applies and empties them. Nothing loads until loadData is called, and it fetches the first page
 * only once.
 */
package net.fenvidor.c4p.ui.fragment.favorites.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_businesses_in_favorites.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailActivity
import net.fenvidor.c4p.ui.fragment.favorites.FundraisersInFavoritesViewModel
import net.fenvidor.c4p.ui.fragment.favorites.adapter.BusinessInFavoritesAdapter
import net.fenvidor.c4p.ui.fragment.favorites.adapter.BusinessInFavoritesListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class BusinessesInFavoritesFragment : Fragment() , BusinessInFavoritesListener {

    companion object {
        const val TAG = "BusinessesInFavoritesFragment"
        /**
         * Static and assigned only in newInstance, so each new instance replaces it for every
         * existing fragment, and newInstance must run before the browse button is tapped.
         */
        lateinit var listener: BroweFundraiserListener
        /**
         * Filled outside this class and drained in onResume: matching ids are removed from the
         * list, and markedBusinesses entries are put at its front.
         */
        var unMarkBusinesses: MutableList<Business> = mutableListOf()
        var markedBusinesses: MutableList<Business> = mutableListOf()
        fun newInstance(_listener: BroweFundraiserListener): BusinessesInFavoritesFragment{

            listener = _listener
            return BusinessesInFavoritesFragment()
        }
    }
     private lateinit var adapter: BusinessInFavoritesAdapter
    /**
     * Set by loadData so that the first page is requested once per fragment instance.
     */
    var isLoaded: Boolean = false
    private var listBusinesses: MutableList<Business> = mutableListOf()
    private val mViewModel: FundraisersInFavoritesViewModel by viewModel()
    private val mUnMarkViewModel: FundraiserDetailViewModel by viewModel()
    /**
     * Carries the adapter position of each tapped like icon into the throttled un-mark pipeline
     * below.
     */
    private val deleteSubject = PublishSubject.create<Int>()
    /**
     * One request object is reused for every un-mark, and only its ids change.
     */
    private var requestFavorites = FavoritesRequest(emptyList(),"BUSINESS")
    private val disposeBag: CompositeDisposable by lazy {
        CompositeDisposable()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_businesses_in_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)




        val flexManager = FlexboxLayoutManager(activity, FlexDirection.ROW)


        requireView().rvBusinessFavorites.layoutManager = flexManager
        adapter = BusinessInFavoritesAdapter(listBusinesses)
        requireView().rvBusinessFavorites.adapter = adapter
        adapter.setUpListener(this)
        mViewModel.location = GlobalStorage.getCurrentUserLocation()


        requireView().lnBrowseFundraisers.setOnClickListener {
            listener.goDeal()
        }


        // The spinner is turned off only by the resetList subscription below.
        requireView().swipeRefreshLayoutBusinessInFavorites.setOnRefreshListener {
            listBusinesses.clear()
            mViewModel.getBusinesses(0)
            adapter.notifyDataSetChanged()

        }
        disposeBag.add(
            deleteSubject
                .throttleFirst(600, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    // The id is read at the emitted position before the adapter deletes that row.
                    requestFavorites.ids = listOf(listBusinesses[it].id ?: "")
                    mUnMarkViewModel.unMarkFavorites(requestFavorites)
                    adapter.deleteBusiness(it)
                }

        )

        disposeBag.add(
            mViewModel.business.subscribe {
                listBusinesses.addAll(it)
                adapter.notifyDataSetChanged()
                // The empty state is shown only if the list is still empty after the page is
                // appended.
                if(listBusinesses.isEmpty()){
                    requireView().lnNoItems.visibility = View.VISIBLE
                }
            }
        )


        disposeBag.add(
            mViewModel.resetList.subscribe {
                listBusinesses.clear()
                adapter.notifyDataSetChanged()
                requireView().swipeRefreshLayoutBusinessInFavorites.isRefreshing = false
            }
        )

        mViewModel.error.observe(viewLifecycleOwner, {
            activity?.showSimpleAlert(it.localizedMessage)
        })

        // Every loading emission hides the empty state, whatever its value.
        mViewModel.loading.observe(viewLifecycleOwner, {
            requireView().lnNoItems.visibility = View.GONE
        })

        disposeBag.add(

            mViewModel.loadImagesSuccess.subscribe {
                adapter.notifyDataSetChanged()
            }

        )


        disposeBag.add(
            mViewModel.isCanLoadMore.subscribe {
                adapter.canLoadMore = it
                adapter.notifyDataSetChanged()
            }
        )


    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the lazily created bag usable when the view is created
        // again.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Example: list [A,B,C], unMark [B,B], marked [D,E] gives [A,C] after removal, then
        // [E,D,A,C], since each marked item is inserted at index 0.
        var unique = unMarkBusinesses.distinct()
        var uniqueMarked = markedBusinesses.distinct()
        // Going backwards means removeAt never shifts an index that has not been checked yet.
        for(index in listBusinesses.size-1 downTo 0 ){
            if(unique.map { it.id }.contains( listBusinesses[index].id)) {
                listBusinesses.removeAt(index)
            }
        }
        unMarkBusinesses.clear()

        for(item in uniqueMarked){
            listBusinesses.add(0,item)
        }
        markedBusinesses.clear()
        adapter.notifyDataSetChanged()
        // The empty state is recomputed only when something was removed or added.
        if (unique.isNotEmpty() || uniqueMarked.isNotEmpty())
            requireView().lnNoItems.visibility = if (listBusinesses.isEmpty()) View.VISIBLE else View.GONE

    }

    override fun businessAdapterScrollToLastItem() {
        // The next page starts at the current count, so with 20 loaded the request starts at
        // offset 20.
        mViewModel.getBusinesses(listBusinesses.size)
    }

    override fun onLikeIconClicked(position: Int) {
        deleteSubject.onNext(position)
    }

    override fun onNoItems() {
        requireView().lnNoItems.visibility = View.VISIBLE
    }

    override fun onItemCliked(position: Int) {
        startActivity(BusinessDetailActivity.newIntent(activity!!, listBusinesses[position].id!!))

    }

    fun loadData(){
        if(!isLoaded) {
            isLoaded = true
            mViewModel.getBusinesses(0)
        }
    }
}
