/*
 * Shows the deals screen in two modes: a scrollable stack of one BusinessItemFragment per
 * category, and a two-column grid of search or filter results that replaces it while the search
 * bar is open or a filter is active. Category data arrives on the view model's categories stream,
 * which removes every child fragment and re-adds one per category after a short delay. Children
 * load only once their view overlaps the scroll viewport. Search text goes through a debounced
 * PublishSubject into the view model, and result pages come back on the business stream and are
 * appended to the list the adapter shows. Category and filter state live in the companion object,
 * so they outlive any single instance; every setter and handler that touches views needs the
 * fragment's view to exist.
 */
package net.fenvidor.c4p.ui.fragment.deals

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.TimeUnit
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.AppLocation
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailActivity
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailFragment
import net.fenvidor.c4p.ui.fragment.businesses.BusinessesViewModel
import net.fenvidor.c4p.ui.fragment.businesses.SearchBusinessesAdapter
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterGroup
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterItem
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Also acts as the listener for the search-results adapter, handling load-more and item taps.
 */
class BusinessFragment : HomeChildFragment(), SearchBusinessesAdapter.BusinessesAdapterHorizontalListener  {

    companion object {
        const val TAG = "FundraiserTitleFragment"
        /**
         * Null until categories is first assigned; checkIsFiltering and applyFilter return early
         * while it is null.
         */
        var filterGroup: FilterGroup? = null
        var lastFilterUserId: String? = UUID.randomUUID().toString()
        var categories = mutableListOf<CategoryData>()
            set(value) {
                field = value
                // Clones are taken before filterList is cleared, because the old items would
                // otherwise be lost by the clear and addAll below.
                val oldCategories = filterList.map { it.clone() }
                filterList.clear()
                filterList.addAll(value.map { FilterItem(it).copy(type = "TYPE") })
                // Carry unchecked states from the previous filter list over to the new one
                oldCategories.forEach { old ->
                    val new = filterList.firstOrNull { it.value == old.value }
                    // Only unchecked states are copied. For example, if the old list is A
                    // unchecked and B checked and the new list is A, B, C, then A becomes
                    // unchecked while B and C keep the state FilterItem gives them; old values
                    // missing from the new list are dropped.
                    if(!old.checked) {
                        new?.checked = false
                    }

                    old.subItems.forEach { subOld ->
                        if(!subOld.checked) {
                            // A sub-item is matched by value only inside its matching new parent,
                            // so nothing carries over when the parent itself is gone.
                            new?.subItems?.firstOrNull { it.value == subOld.value }?.checked = subOld.checked
                        }
                    }
                }
                // The first argument is always an empty list; the category items go in through
                // filterList.
                filterGroup = FilterGroup(
                    emptyList(),
                    filterList
                )
            }
        /**
         * Declared as a val and changed only in place by the categories setter, so every reference
         * to this list sees the current items.
         */
        val filterList = mutableListOf<FilterItem>()

        fun newInstance() = BusinessFragment()
    }

    /**
     * Set only through checkIsFilteringOrSearch. True shows the search-results refresh layout and
     * hides the category layout; false does the reverse. It calls requireView, so it throws if set
     * while the fragment has no view.
     */
    private var isFilteringOrSearch = false
        private set(value) {
            field = value

            if(value) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinessesSearch).visibility = View.VISIBLE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinesses).visibility = View.GONE
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinessesSearch).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinesses).visibility = View.VISIBLE
            }
        }
    /**
     * Written by checkIsFiltering; each write recomputes isFilteringOrSearch.
     */
    private var isFiltering = false
        private set(value) {
            field = value
            checkIsFilteringOrSearch()
        }
    /**
     * Opens or closes the search bar, then recomputes the combined mode.
     */
    private var isOpenSearch = false
        set(value) {
            field = value
            if (value) {
                requireView().findViewById<LinearLayout>(R.id.frame_search_my_fundraisers).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.frame_search_my_fundraisers).visibility = View.GONE
            }
            checkIsFilteringOrSearch()
        }

    /**
     * Compared with the current location in onShow. It starts out null, so the first onShow with a
     * known location runs onLocationChanged.
     */
    private var lastLocation: AppLocation? = null

    /**
     * Holds the last page number received from the business stream; load-more asks for currentPage
     * + 1.
     */
    private var currentPage = 1
    private var keyword = ""

    val mViewModel: BusinessesViewModel by viewModel()

    private val searchSubject = PublishSubject.create<String>()
    /**
     * clear in onDestroyView disposes the subscriptions but leaves the bag usable, so a later
     * onViewCreated can add new ones.
     */
    private val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Assigned in initSearchRecyclerView, after bindViewModel has subscribed; the stream handlers
     * use it, so it must be set before any of those streams emit.
     */
    lateinit var businessesAdapter: SearchBusinessesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_deals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subscriptions are made first; the refresh spinners they turn off are the ones whose
        // listeners are attached below.
        bindViewModel()
        // A pull on the category list only hides the no-results panel and asks HomeActivity for a
        // location; the spinner is turned off when the categories stream next emits.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinesses).setOnRefreshListener {
            requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
            (activity as? HomeActivity)?.requestLocationIfNeeded()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinessesSearch).setOnRefreshListener {
            // Old results are cleared before the reload so that new pages are not appended to
            // them.
            listSearchBusinesses.clear()
            businessesAdapter.notifyDataSetChanged()
            requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
            (activity as? HomeActivity)?.requestLocationIfNeeded()
        }

        // Scrolling can bring more category sections into view, so each scroll event checks for
        // sections that have not loaded yet.
        requireView().findViewById<NestedScrollView>(R.id.dealNestedScrollView)
            .setOnScrollChangeListener { _, _, _, _, _ ->
                loadDataForVisibleFragmentsIfNeeded()
            }
        addClickedEvent()

        // distinctUntilChanged runs before trim, so "cat " and "cat" both get through. The 100 ms
        // debounce keeps only the last value of a burst; typing "ca" then "cat" within 100 ms
        // triggers one search, for "cat".
        disposeBag.add(searchSubject.distinctUntilChanged()
            .debounce(100, TimeUnit.MILLISECONDS)
            .map { it.trim() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onSearch(it)
            })
        initSearchRecyclerView()
        // activity!! throws if the fragment is detached. Hiding the keyboard clears focus, and the
        // focus listener then runs the search.
        KeyboardVisibilityEvent.setEventListener(activity!!, KeyboardVisibilityEventListener { isOpen ->
            if (!isOpen) {
                onHideKeyboard()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.lnPoint).setOnClickListener {
            val intent = Intent(activity, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }

        if(GlobalStorage.isLoggedIn()) {
            // If no points data is stored, the count shown is 0.
            updatePoints(GlobalStorage.myPoints?.available_point?.toInt() ?: 0)
        }
    }

    /**
     * Children whose isLoaded is already true are skipped. Each other visible child is asked to
     * load with an empty argument.
     */
    private fun loadDataForVisibleFragmentsIfNeeded() {
        getVisibleFragments().forEach {
            if(!it.isLoaded) {
                Log.i("DealsFragment", "Load data for ${it.name}")
                it.loadData("")
            }
        }
    }

    /**
     * This is the list handed to the adapter; the code changes it in place and then calls
     * notifyDataSetChanged.
     */
    var listSearchBusinesses = mutableListOf<Business>()
    private fun initSearchRecyclerView() {
        businessesAdapter =
            SearchBusinessesAdapter(listSearchBusinesses)

        requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses)?.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses).adapter = businessesAdapter
        requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses)?.hasFixedSize()
        businessesAdapter.listener = this
        businessesAdapter.notifyDataSetChanged()
    }

    /**
     * Assigning categories runs the companion setter and rebuilds the filter list before the extra
     * first entry is inserted.
     */
    fun addAllFragments(categoriesData: List<CategoryData>) {
        categories = categoriesData.toMutableList()

        if (GlobalStorage.currentUserLocation?.latitude != null && GlobalStorage.currentUserLocation?.longitude != null && Utils.isLocationModeEnabled(requireContext())) {
            // add(0, …) goes through the getter rather than the setter, so this entry never
            // reaches filterList or filterGroup. Its label says nearby when a location is known
            // and location mode is on, and otherwise uses the no-location text.
            categories.add(0, CategoryData("",requireContext().getString(R.string.near_by), null, null, null, null))
        } else {
            categories.add(0, CategoryData("",requireContext().getString(R.string.restaurants_near_you_not_location), null, null, null, null))
        }
        categories.forEachIndexed { index, category ->
            BusinessItemFragment.newInstance(category.id, category.name, index).apply {
                setLocation(GlobalStorage.currentUserLocation?.latitude, GlobalStorage.currentUserLocation?.longitude)
                // Only the entry at index 0, the one inserted above, is flagged as nearby.
                isNearby = index == 0
                addFragment(this, category.id)
            }
        }

        // Fragment transactions committed above run asynchronously, so the visibility check is
        // delayed 200 ms to give the children time to get views.
        Handler().postDelayed({loadDataForVisibleFragmentsIfNeeded()}, 200)
    }

    private fun performSearch(text: String) {
        // Does nothing unless the search bar is open or a filter is active.
        if (!isFilteringOrSearch) return
        keyword = text
        searchSubject.onNext(text)
        requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
    }

    private fun addClickedEvent() {
        requireView().findViewById<ImageView>(R.id.ivDealSearch).setOnClickListener {
            requireView().findViewById<EditText>(R.id.etSearchField).requestFocus()
            (activity as? BaseActivity)?.showKeyboard(requireView().findViewById<EditText>(R.id.etSearchField))
            isOpenSearch = true
            // The random string makes distinctUntilChanged let the following "" through even if ""
            // was the last value. Because "" arrives within the debounce window, only "" reaches
            // onSearch.
            searchSubject.onNext(UUID.randomUUID().toString())
            searchSubject.onNext("")
        }
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            requireView().findViewById<EditText>(R.id.etSearchField).clearFocus()
            (activity as? BaseActivity)?.hideKeyboard()
            isOpenSearch = false
            // If "" was already the last distinct value, this emission is dropped and no search
            // runs.
            searchSubject.onNext("")
            loadDataForVisibleFragmentsIfNeeded()
        }
        requireView().findViewById<EditText>(R.id.etSearchField).setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(requireView().findViewById<EditText>(R.id.etSearchField).text.toString().trim())
                (activity as? BaseActivity)?.hideKeyboard()
                requireView().findViewById<EditText>(R.id.etSearchField).clearFocus()
            }
            // Returns true for every editor action, not just search, so all of them are consumed
            // here.
            true
        }

        requireView().findViewById<EditText>(R.id.etSearchField).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (requireView().findViewById<EditText>(R.id.etSearchField).text.isEmpty()) {
                    requireView().findViewById<EditText>(R.id.etSearchField).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray, 0, 0, 0)
                } else {
                    requireView().findViewById<EditText>(R.id.etSearchField).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_on, 0, 0, 0)
                }
            } else {
                requireView().findViewById<EditText>(R.id.etSearchField).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_on, 0, 0, 0)
            }
            // Losing focus, whether from the Cancel button, the IME search action or the keyboard
            // closing, also runs a search with the trimmed text.
            if (!hasFocus) {
                performSearch(requireView().findViewById<EditText>(R.id.etSearchField).text.toString().trim())
            }
        }
        requireView().findViewById<ImageView>(R.id.ivFilter).setOnClickListener {
            val intent = Intent(activity, FilterBusinessesCategoryActivity::class.java)
            // Both filter buttons use request code 1; onActivityResult does not check the code and
            // applies the filter whenever the result is RESULT_OK.
            startActivityForResult(intent, 1)
        }
        requireView().findViewById<ImageView>(R.id.ivFilter2).setOnClickListener {
            val intent = Intent(activity, FilterBusinessesCategoryActivity::class.java)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Returns the category children whose on-screen rect overlaps the scroll view's.
     * Rect.intersect returns whether they overlap, and it.view!! throws for a child that has no
     * view yet.
     */
    private fun getVisibleFragments(): List<BusinessItemFragment> {
        val requesterBound = Rect()
        requireView().findViewById<NestedScrollView>(R.id.dealNestedScrollView).getGlobalVisibleRect(requesterBound)
        return childFragmentManager.fragments
            .filterIsInstance<BusinessItemFragment>()
            .filter {
                val viewBound = Rect()
                it.view!!.getGlobalVisibleRect(viewBound)
                viewBound.intersect(requesterBound)
            }
    }

    private fun bindViewModel() {
        disposeBag.add(mViewModel.categories.subscribe {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinesses).isRefreshing = false
            // Removals are also asynchronous transactions, so the new children are added 200 ms
            // later to let the old ones go first.
            clearAllFragment()
            Handler().postDelayed({addAllFragments(it)}, 200)
        })

        disposeBag.add(mViewModel.business.subscribe {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinessesSearch).isRefreshing = false
            // first is the page number and second is that page's items. Items are appended; the
            // list is emptied only by resetList, the search refresh and onLocationChanged.
            currentPage = it.first
            listSearchBusinesses.addAll(it.second)
            businessesAdapter.notifyDataSetChanged()
            // The check runs after appending, so the no-results panel shows only when the whole
            // accumulated list is empty.
            if (listSearchBusinesses.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
            }
        })

        disposeBag.add(mViewModel.isCanLoadMore.subscribe {
            businessesAdapter.canLoadMore = it
            businessesAdapter.notifyDataSetChanged()
        })

        disposeBag.add(mViewModel.resetList.subscribe {
            listSearchBusinesses.clear()
            businessesAdapter.notifyDataSetChanged()
        })
        mViewModel.error.observe(this, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })

        // Loading state goes to both searchFragment and the adapter.
        mViewModel.loading.observe(this, Observer {
            searchFragment.showLoading(it)
            // The second argument is true only while the RecyclerView is not computing a layout.
            businessesAdapter.showLoading(it, !requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses)?.isComputingLayout!!)
        })

        disposeBag.add(mViewModel.loadImagesSuccess.subscribe {
            businessesAdapter.notifyDataSetChanged()
        })
    }

    /**
     * The category id is the tag, and every child goes into the same container in the order it is
     * added.
     */
    private fun addFragment(fragment: Fragment, tag: String){
        childFragmentManager.beginTransaction()
            .add(R.id.lnBusinessesGroup, fragment, tag)
            .commitAllowingStateLoss()
    }

    /**
     * Removes every child fragment, whatever its type, with one transaction per child.
     */
    fun clearAllFragment() {
        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            applyFilter()
        }
    }

    /**
     * isFiltering is recomputed first so the screen switches mode. The location is read with !!,
     * so this throws when no current location is stored.
     */
    fun applyFilter() {
        checkIsFiltering()

        filterGroup ?: return

        mViewModel.filterCategories = filterGroup!!.combinedFilterString()
        Log.i(TAG, "Apply filter types and categories: ${mViewModel.filterCategories}")
        mViewModel.getData(1)
        mViewModel.userLat = GlobalStorage.currentUserLocation!!.latitude
        mViewModel.userLng = GlobalStorage.currentUserLocation!!.longitude
        mViewModel.getData(1)
    }

    /**
     * Sets the keyword and current location on the view model and requests page 1; it throws if no
     * current location is stored.
     */
    private fun onSearch(it: String) {
        requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
        mViewModel.keyword = it
        mViewModel.userLat = GlobalStorage.currentUserLocation!!.latitude
        mViewModel.userLng = GlobalStorage.currentUserLocation!!.longitude
        mViewModel.getData(1)
    }

    /**
     * Created along with this fragment; the code here uses it only to show the loading state.
     */
    private val searchFragment = BusinessItemFragment.newInstance("", "Search Result", 1)

    private fun checkIsFilteringOrSearch() {
        isFilteringOrSearch = isOpenSearch || isFiltering
    }

    /**
     * Any unchecked type or sub-item counts as an active filter. For example, all checked gives
     * false, while one unchecked sub-item under a checked type gives true.
     */
    private fun checkIsFiltering() {
        filterGroup ?: return
        var isFiltering = false
        filterGroup!!.filterTypes.forEach { type ->
            if(!type.checked) isFiltering = true
            type.subItems.forEach { category ->
                if(!category.checked) isFiltering = true
            }
        }
        this.isFiltering = isFiltering
    }

    /**
     * In results mode it clears the results and requests page 1. Either way it reloads the
     * categories, whose stream then rebuilds the child fragments, and records the location so
     * onShow does not repeat the work.
     */
    fun onLocationChanged(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutBusinessesSearch).isRefreshing = false
        if (isFilteringOrSearch) {
            requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.VISIBLE
            listSearchBusinesses.clear()
            requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
            mViewModel.getData(1)
        }
        requireView().findViewById<LinearLayout>(R.id.tvSearchNoResults).visibility = View.GONE
        mViewModel.getCategories()
        lastLocation = GlobalStorage.currentUserLocation
    }

    /**
     * Asks for the page after the last one received; the new items are appended by the business
     * stream handler.
     */
    override fun businessesAdapterHorizontalScrollToLastItem() {
        mViewModel.getData(currentPage + 1)
    }

    override fun businessesOnClickItem(business: Business) {
        // The tapped business is placed in a companion field of BusinessDetailFragment before the
        // activity starts, and its id is also passed in the intent.
        BusinessDetailFragment.business = business
        val intent: Intent = BusinessDetailActivity.newIntent(activity!!, business.id)
        startActivity(intent)
    }

    private fun onHideKeyboard() {
        requireView().findViewById<EditText>(R.id.etSearchField).clearFocus()
    }

    override fun onShow() {
        super.onShow()
        // Compared with !=, which uses equals, so a new location object with the same values does
        // not count as a change.
        if (lastLocation != GlobalStorage.currentUserLocation) {
            onLocationChanged()
        }

        (activity as? HomeActivity)?.requestGetPoints()
        loadDataForVisibleFragmentsIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        loadDataForVisibleFragmentsIfNeeded()
    }

    override fun onDestroyView() {
        // Clears the subscriptions before the view goes away, so stream handlers stop calling
        // requireView on a destroyed view.
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * The count is shown only while logged in; otherwise the points row is hidden and the value is
     * ignored.
     */
    override fun updatePoints(points: Int) {
        super.updatePoints(points)
        if(GlobalStorage.isLoggedIn()) {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEarnPoints).text = points.toString()
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.GONE
        }
    }
}
