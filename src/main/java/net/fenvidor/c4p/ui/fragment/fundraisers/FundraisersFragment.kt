/*
 * Runs the fundraiser list screen: a search box, a points badge, a filter button and a ViewPager
 * with one tab per fundraiser type. A null "all" tab comes first. When the view is created it asks
 * the view model for fundraiser types; that result fills the shared types list and then requests
 * categories. The category result rebuilds the shared filter groups through the categories setter
 * and builds the pager the first time. Search text passes through a subject that removes repeats
 * and debounces it, then sets the adapter's keyword and reloads the current tab. Filter state is
 * kept in companion fields, so it outlives the fragment and is carried over whenever categories
 * are set again.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.viewpager.widget.ViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_fundraisers.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.ui.activity.fundraisers.FilterActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FilterActivity2
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.ViewPagerAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Registers itself as FundraisersTabFragment's static reload listener, so a tab can ask for types
 * and categories to be fetched again.
 */
class FundraisersFragment : HomeChildFragment(),FundraisersTabFragment.ReloadListener {

    /**
     * Null until setupViewPagerIfNeeded runs, so every adapter call uses a safe call and does
     * nothing before categories arrive.
     */
    private var viewPagerAdapter: ViewPagerAdapter? = null
    private val mViewModel2: EditFundraisersViewModel by viewModel()
    private val disposeBag = CompositeDisposable()
    /**
     * Carries search keywords; the empty string sent in onViewCreated is only a seed, and skip(1)
     * drops it.
     */
    private val searchSubject = PublishSubject.create<String>()

    companion object {
        const val TAG = "FundraisersFragment"

        fun newInstance(): FundraisersFragment {
            val myFragment = FundraisersFragment()
            return myFragment
        }
        // Setting this rebuilds filterData as one FilterGroup per non-null type plus an "all"
        // group, each starting fully checked. It then copies only the unchecked flags from the
        // previous groups, matched by value, so earlier choices survive a refresh while new
        // categories appear checked.
        var categories: List<CategoryData> = mutableListOf()
                set(value) {
                    field = value
                    // Type items collected for the "all" group
                    val allTypeItems = mutableListOf<FilterItem>()
                    // Only categories whose fundraiserType equals this type go under it, so a
                    // category with a type missing from types ends up in no group, not even "all".
                    types.filterNotNull().forEach { type ->
                        val data = value.filter { it.fundraiserType == type }
                        val oldtypeFilterGroup = filterData[type]
                        // The old group is read before filterData[type] is overwritten; on the
                        // first run there is none, so both lists are empty and everything stays
                        // checked.
                        val oldTypeFilters =  oldtypeFilterGroup?.filterTypes?.map { it.clone() } ?: listOf()
                        val oldStatusFilters = oldtypeFilterGroup?.filterStatus?.map { it.clone() } ?: listOf()
                        val categoriesTypeFilter = data.map {
                            // Each category becomes a checked item whose value is its id; a null
                            // name is shown as "?".
                            FilterItem("CATEGORY", it.name ?: "?", it.id, true, it)
                        }
                        val typeItemFilterItem = FilterItem("TYPE", type, type, true, type, subItems = categoriesTypeFilter)
                        allTypeItems.add(typeItemFilterItem.clone())

                        // statusFilters serves as a template, and each group gets clones of its
                        // items rather than the shared instances.
                        val typeFilterGroup = FilterGroup(statusFilters.map {
                            it.clone()
                        }.toList(), listOf<FilterItem>(
                                typeItemFilterItem.copy()
                        ), true)
                        filterData[type] = typeFilterGroup

                        //Apply saved filters
                        oldTypeFilters.forEach { typeFilter ->
                            val currentFilter = filterData[type]?.filterTypes?.firstOrNull { it.value == typeFilter.value }
                            // Only unchecks are carried over. If the old TYPE item had category 5
                            // unchecked, category 5 in the new group is unchecked, while a newly
                            // added category 7 stays checked. Saved values with no match in the
                            // new group are ignored.
                            if (!typeFilter.checked && currentFilter != null) currentFilter.checked = false

                            // Sub-items are matched only inside the matching parent, so when the
                            // parent is gone its saved sub-item state is dropped.
                            typeFilter.subItems?.forEach { subFilter ->
                                if (!subFilter.checked && currentFilter != null) {
                                    currentFilter.subItems?.firstOrNull { it.value == subFilter.value }?.checked = false
                                }
                            }
                        }

                        //Apply status filters
                        oldStatusFilters.forEach { typeFilter ->
                            val currentFilter = filterData[type]?.filterStatus?.firstOrNull { it.value == typeFilter.value }
                            if (!typeFilter.checked && currentFilter != null) currentFilter.checked = false

                            typeFilter.subItems?.forEach { subFilter ->
                                if (!subFilter.checked && currentFilter != null) {
                                    currentFilter.subItems?.firstOrNull { it.value == subFilter.value }?.checked = false
                                }
                            }
                        }
                    }

                    //Create All
                    val allOldTypeFilters =  filterData["all"]?.filterTypes?.map { it.clone() } ?: listOf()
                    val allOldStatusFilters =  filterData["all"]?.filterStatus?.map { it.clone() } ?: listOf()

                    val allTypeFilterGroup = FilterGroup(filterStatus = statusFilters.map {
                        it.clone()
                    }.toList() , filterTypes = allTypeItems)
                    filterData["all"] = allTypeFilterGroup
                    //Apply saved filters
                    allOldTypeFilters.forEach { typeFilter ->
                        val currentFilter = filterData["all"]?.filterTypes?.firstOrNull { it.value == typeFilter.value }
                        if (!typeFilter.checked && currentFilter != null) currentFilter.checked = false
                        typeFilter.subItems?.forEach { subFilter ->
                            if (!subFilter.checked && currentFilter != null) {
                                currentFilter.subItems?.firstOrNull { it.value == subFilter.value }?.checked = false
                            }
                        }
                    }
                    allOldStatusFilters.forEach { typeFilter ->
                        val currentFilter = filterData["all"]?.filterStatus?.firstOrNull { it.value == typeFilter.value }
                        if (!typeFilter.checked && currentFilter != null) currentFilter.checked = false
                        typeFilter.subItems?.forEach { subFilter ->
                            if (!subFilter.checked && currentFilter != null) {
                                currentFilter.subItems?.firstOrNull { it.value == subFilter.value }?.checked = false
                            }
                        }
                    }
                }
        // onShow hands this id to every tab and then clears it, so each reload request is
        // delivered once.
        var needReloadForId: String? = null
        var lastFilterUserId: String? = UUID.randomUUID().toString()
        var statusFilters = listOf(
                FilterItem("STATUS", "Active", "LIVE", true, false),
                FilterItem("STATUS", "Complete", "COMPLETED", true, false)
        )
        var filterData = hashMapOf<String, FilterGroup>()
        // Indexed like the pager. Index 0 is null for the "all" tab, so types[i] is the type of
        // tab i.
        var types = mutableListOf<String?>()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_fundraisers, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Losing focus submits the current text. distinctUntilChanged downstream keeps a repeat of
        // the same text from reloading again.
        etSearch.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    ivSearch.setImageResource(R.drawable.ic_search)
                } else {
                    ivSearch.setImageResource(R.drawable.ic_search)
                    performSearch(etSearch.text.toString())
                }
            }

        }
        // Returns true for every action, so the editor's default handling never runs, even for
        // actions other than search.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearch.text.toString())
                (activity as? BaseActivity)?.hideKeyboard()
                etSearch.clearFocus()
            }
            true
        }

        lnPoint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent =Intent(activity, MyPointsHistoryActivity::class.java)
                startActivity(intent)
            }
        })
        // Trace: the seed "" is dropped by skip(1). Typing "abc" and then both pressing search and
        // losing focus emits "abc" twice, and distinctUntilChanged passes one. debounce waits for
        // 100 ms of quiet. Trimming happens after the repeat check, so "abc " after "abc" still
        // reaches onSearch as "abc". debounce emits on a background scheduler, so observeOn brings
        // values back to the main thread for view access.
        searchSubject.distinctUntilChanged()
                .skip(1)
                .debounce(100, TimeUnit.MILLISECONDS)
                .map { it.trim() }
                .observeOn(AndroidSchedulers.mainThread())
                .let {
                    disposeBag.add(it.subscribe {
                        onSearch(it)
                    })
                }
        searchSubject.onNext("")
        lnFilter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tab 0 (the null "all" type) opens FilterActivity; every other tab opens
                // FilterActivity2 with that tab's type. The request code is the tab index, which
                // tells onActivityResult which tab to refilter.
                val intent = if (vpFundraisers.currentItem == 0) {
                    Intent(context, FilterActivity::class.java)
                } else {
                    val i = Intent(context, FilterActivity2::class.java)
                    i.putExtra("type", types[vpFundraisers.currentItem])
                    i
                }
                startActivityForResult(intent, vpFundraisers.currentItem)
            }

        })
        ivCreateAFundraisers.setOnClickListener {
            val intent = Intent(activity, CreateFundraiserActivity::class.java)
            startActivity(intent)
        }

        // Runs after the types subscriber has requested categories. The setter rebuilds filterData
        // before the pager is set up.
        disposeBag.add(mViewModel2.categories.subscribe({ categories ->
            Companion.categories = categories.toMutableList()
            setupViewPagerIfNeeded()
        }))
        disposeBag.add(mViewModel2.fundraiserTypes.subscribe({
            // The list is cleared and refilled in place, so holders of this same list see the new
            // types, with null inserted at 0 for the "all" tab.
            types.clear()
            types.addAll(it)
            types.add(0, null)
            // Categories are requested only once types are set, because the categories setter
            // loops over types.
            mViewModel2.getLiveCategories(null)
        }))
        // Starts the chain: types, then categories, then the pager.
        mViewModel2.getFundraisersType()

        // A static field, so the fragment whose view was created most recently is the one that
        // gets reload calls.
        FundraisersTabFragment.mReloadListener = this

        // Hiding the keyboard clears focus, and the focus listener then submits the search text.
        KeyboardVisibilityEvent.setEventListener(
                activity!!,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(visible: Boolean) {
                        if (!visible) {
                            onHideKeyboard()
                        }
                    }
                }
        )
        if (GlobalStorage.isLoggedIn()) {
            updatePoints(GlobalStorage.getMyPoints()?.available_point?.toInt() ?: 0)
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK reapplies the filter on the tab that requestCode names; a cancelled
        // filter screen leaves the tab as it was.
        if (resultCode == Activity.RESULT_OK) {
            (viewPagerAdapter?.getItem(requestCode) as? FundraisersTabFragment)?.applyFilter()
        }

    }

    private fun performSearch(text: String) {
        searchSubject.onNext(text)
    }

    private fun setupViewPagerIfNeeded() {
        // The pager is built only once. Later type or category updates rebuild filterData but keep
        // this adapter.
        if (vpFundraisers.adapter != null) {
            return
        }
        viewPagerAdapter = ViewPagerAdapter(types, childFragmentManager)
        vpFundraisers.adapter = viewPagerAdapter
        viewPagerAdapter?.setViewpagerAdapterListener(object : ViewPagerAdapter.ViewPagerAdapterListener {
            override fun onViewPagerListener() {
                etSearch.clearFocus()
            }

        })
        tvTabTitle.text = this.getString(R.string.fundraisers)
        vpFundraisers.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                viewPagerAdapter?.loadDataForItem(position)
            }

        })

        // Keeps every tab alive offscreen, so tabs are not destroyed and recreated while swiping.
        vpFundraisers.offscreenPageLimit = viewPagerAdapter?.count ?: 0
        tabLayout.setViewPager(vpFundraisers)
        // onPageSelected does not fire for the first page, so tab 0 is loaded here after a short
        // delay. The check skips it if no types are loaded, or once this view is gone.
        Handler().postDelayed({
            if (types.isNotEmpty() && view != null)
                viewPagerAdapter?.loadDataForItem(0)
        }, 500)
    }

    private fun onSearch(text: String) {
        Log.d("onSearch", text)
        viewPagerAdapter?.updateSearchKeyword(text)
        // Only the visible tab is reloaded with the new keyword.
        viewPagerAdapter?.loadDataForItem(tabLayout.currentTab)
    }

    fun setCurrentPage(){
        // The synthetic view is null when this runs before the view exists or after it is
        // destroyed.
        if (vpFundraisers != null)
            vpFundraisers.setCurrentItem(0, true)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * clear() rather than dispose() leaves the bag usable, so the subscriptions added again in the
     * next onViewCreated are kept.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onShow() {
        super.onShow()
        val needReloadId = needReloadForId
        // The pending id is copied to a local first, so the loop sees one stable value before the
        // shared field is cleared.
        if (needReloadId != null) {
            for (i in 0 until (viewPagerAdapter?.count ?: 0)) {
                (viewPagerAdapter?.getItem(i) as? FundraisersTabFragment)?.needReloadForId(needReloadId)
            }
            needReloadForId = null
        }
        (activity as? HomeActivity)?.requestGetPoints()
    }

    override fun onReloadCategory() {
        this.mViewModel2.getFundraisersType()
    }

    private fun onHideKeyboard() {
        etSearch.clearFocus()
    }



    override fun updatePoints(points: Int) {
        super.updatePoints(points)
        if (GlobalStorage.isLoggedIn()) {
            lnPoint.visibility = View.VISIBLE
            // Stored available_point wins over the argument; the argument is used only when no
            // stored value exists. A stored 12.7 shows as 12 because toInt truncates.
            tvEarnPoints.text = (GlobalStorage.getMyPoints()?.available_point?.toInt() ?: points).toString()
        } else {
            lnPoint.visibility = View.GONE
        }
    }
}
