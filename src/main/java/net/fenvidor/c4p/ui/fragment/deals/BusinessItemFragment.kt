/*
 * Shows one horizontally scrolling row of businesses for a single category, with its data loaded
 * through a BusinessesViewModel. newInstance puts the category, title and row index into the
 * arguments. onViewCreated reads them, pushes any location set earlier into the view model,
 * subscribes to the view model's streams and builds the RecyclerView. Pages of results are
 * appended to listBusinesses, and page tracks the last page returned. Scrolling to the end of the
 * row asks for the next page, and nothing loads until a caller invokes refresh or loadData, which
 * attach the adapter.
 */
package net.fenvidor.c4p.ui.fragment.deals

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.item_custom_view_businesses.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.ItemOffsetDecoration
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailActivity
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailFragment
import net.fenvidor.c4p.ui.fragment.businesses.BusinessAdapter
import net.fenvidor.c4p.ui.fragment.businesses.BusinessesViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class BusinessItemFragment : Fragment(), BusinessAdapter.BusinessesAdapterHorizontalListener {

    lateinit var businessesAdapter: BusinessAdapter
    private var isLoading = false
    /**
     * Passed to the adapter at construction, and every change to it is followed by
     * notifyDataSetChanged.
     */
    var listBusinesses: MutableList<Business> = arrayListOf()
    var listSearchBusinesses: MutableList<Business> = arrayListOf()
    var index: Int? = null
    var isLoaded = false
    var userLat: Double? = null
    var userLng: Double? = null
    var isNearby = false
    var category: String? = ""
    private var isSearchList = false
    var name: String? = ""
    /**
     * Last page number received from the view model, reset to 1 by clear.
     */
    private var page = 1
    private var currentPage = 1
    private val disposeBag by lazy { CompositeDisposable() }
    val mViewModel: BusinessesViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.item_custom_view_businesses, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        category = arguments?.getString("category")
        name = arguments?.getString("name")
        // With no arguments index stays null and the !! below throws, so the fragment must be
        // created through newInstance.
        index = arguments?.getInt("index")

        // Odd rows get a white background
        if (index!! % 2 != 0) {
            lnParent.setBackgroundColor(Color.WHITE)
        }
        tvBusinessesCategory.text = name
        // Location and nearby flag are copied into the view model only here, or by setLocation
        // once the fragment is added.
        mViewModel.userLat = userLat
        mViewModel.userLng = userLng
        mViewModel.isNearby = isNearby
        if (category?.isNotEmpty() == true) {
            // Serialises a map from the category to an empty list, so a category of "12" becomes
            // {"12":[]}.
            mViewModel.filterCategories = Gson().toJson(hashMapOf(category to listOf<Int>()))
        }
        bindViewModel()
        initRecyclerView()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Before the fragment is added, the values are only stored and later forwarded by
     * onViewCreated.
     */
    fun setLocation(lat: Double?, lng: Double?) {
        userLat = lat
        userLng = lng
        if (isAdded) {
            mViewModel.userLat = userLat
            mViewModel.userLng = userLng
        }
    }

    /**
     * Requests the current page, which is 1 right after clear.
     */
    fun refresh() {
        loadData("")
    }

    /**
     * Needs the view and the adapter, so call it only after onViewCreated. The title switches to
     * the near-you text only when stored coordinates exist and location mode is enabled.
     */
    fun clear() {
        if (GlobalStorage.currentUserLocation.latitude != null && GlobalStorage.currentUserLocation.longitude != null && Utils.isLocationModeEnabled(
                        requireContext()
                )
        ) {
            tvBusinessesCategory.text = getString(R.string.restaurants_near_you)
            isNearby = true
        } else {
            tvBusinessesCategory.text = getString(R.string.restaurants_near_you_not_location)
            isNearby = false
        }
        rvBusinessesInDeal.scrollToPosition(0)
        listBusinesses.clear()
        businessesAdapter.notifyDataSetChanged()
        page = 1
    }

    /**
     * Attaches the adapter on the first call. Results come back asynchronously through the
     * business stream subscribed in bindViewModel.
     */
    fun loadData(keyword: String) {
        isLoaded = true
        if (rvBusinessesInDeal?.adapter == null) {
            rvBusinessesInDeal?.adapter = businessesAdapter
        }
        mViewModel.getData(page)
    }
    fun showLoading(isLoading:Boolean){}

    private fun initRecyclerView() {
        rvBusinessesInDeal?.layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        businessesAdapter = BusinessAdapter(listBusinesses)
        rvBusinessesInDeal?.hasFixedSize()
        businessesAdapter.listener = this
        val itemDecor =
                ItemOffsetDecoration(activity!!, R.dimen.half_standard_padding)
        rvBusinessesInDeal?.addItemDecoration(itemDecor)
    }

    private fun bindViewModel() {
        disposeBag.add(mViewModel.resetList.subscribe {
            listBusinesses.clear()
            businessesAdapter.notifyDataSetChanged()
        })
        disposeBag.add(mViewModel.isCanLoadMore.subscribe {
            businessesAdapter.canLoadMore = it
            businessesAdapter.notifyDataSetChanged()
        })
        mViewModel.error.observe(viewLifecycleOwner, Observer { activity?.showSimpleAlert(it.localizedMessage) })
        mViewModel.loading.observe(viewLifecycleOwner, Observer {
            // The second argument is true only while the RecyclerView is not computing a layout.
            businessesAdapter.showLoading(it, !rvBusinessesInDeal?.isComputingLayout!!)
        })
        // The pair carries the page number and that page's items. Items are appended, so emptying
        // the list is left to resetList or clear.
        disposeBag.add(mViewModel.business.subscribe {
            listBusinesses.addAll(it.second)
            page = it.first
            businessesAdapter.notifyDataSetChanged()
            if (listBusinesses.isNotEmpty()) {
                tvNoBusinesses.visibility = View.INVISIBLE
            } else {
                tvNoBusinesses.visibility = View.VISIBLE
            }
        })

        disposeBag.add(mViewModel.loadImagesSuccess.subscribe {
            businessesAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Asks for the page after the last one received, so after page 2 it requests 3. page itself
     * advances only when a result arrives.
     */
    override fun businessesAdapterHorizontalScrollToLastItem() {
        mViewModel.getData(page + 1)
    }

    /**
     * The selected business is handed over through static fields on BusinessDetailFragment, and
     * the intent carries only its id.
     */
    override fun businessesOnClickItem(business: Business) {
        BusinessDetailFragment.business = business
        BusinessDetailFragment.businessUpdatedAt = business.updatedAt
        startActivity(BusinessDetailActivity.newIntent(activity!!, business.id))
    }

    companion object {
        var needReload = false
        const val TAG = "DealChildFragment"

        /**
         * The argument keys must match those read in onViewCreated.
         */
        fun newInstance(category: String, name: String?, index: Int): BusinessItemFragment {
            val args = Bundle()
            val fragment = BusinessItemFragment()
            args.putString("category", category)
            args.putString("name", name)
            args.putInt("index",index)
            fragment.arguments = args

            return fragment
        }
    }
}
