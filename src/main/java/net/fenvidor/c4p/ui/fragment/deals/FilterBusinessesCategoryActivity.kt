/*
 * Lets the user edit a business filter across two pages of a view flipper. The first page lists
 * statuses and types, and the second lists the categories of one chosen type. On create it clones
 * the types and statuses of the shared BusinessFragment.filterGroup into working lists, and edits
 * go to those lists until the first page's Done copies the type and category checks back into that
 * group and returns RESULT_OK. Row taps come back through onCheck, which either toggles the row
 * or, for a type with categories, fills the category list and flips to the second page. That
 * page's Done merges its checks into the working type.
 */
package net.fenvidor.c4p.ui.fragment.deals

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_filter_businesses_deal.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.ui.activity.fundraisers.FilterAdapter
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterGroup
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterItem

class FilterBusinessesCategoryActivity : BaseActivity(), FilterAdapter.ListenerAdapter {
    lateinit var inAnimNext: Animation
    lateinit var outAnimNext: Animation
    lateinit var inAnimPrev: Animation
    lateinit var outAnimPrev: Animation

    private lateinit var rvAdapter: FilterAdapter
    private lateinit var rvAdapter2: FilterAdapter
    private lateinit var rvAdapter3: FilterAdapter
    lateinit var group: FilterGroup
    /**
     * Tracks whether every category on the second page is checked. The setter redraws the
     * select-all checkmark, so it can only be assigned once setContentView has run; the default
     * value does not call the setter.
     */
    var isSelectAll = true
        set(value) {
            field = value
            ivCheckSelectAll.setImageResource(
                if (value) {
                    R.drawable.ic_check_filter_on
                } else {
                    R.drawable.ic_check_filter_off
                }
            )
        }
    /**
     * Tracks the same for the type list, and is recomputed by the same rule after each type or
     * category change.
     */
    var isSelectAll2 = true
        set(value) {
            field = value
            ivCheckSelectAll2.setImageResource(
                if (value) {
                    R.drawable.ic_check_filter_on
                } else {
                    R.drawable.ic_check_filter_off
                }
            )
        }
    var selectedType: FilterItem? = null
    var categoryFilters = mutableListOf<FilterItem>()
    var filterTypes: List<FilterItem> = mutableListOf()
    var filterStatus: List<FilterItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_businesses_deal)
        rvFilter2.isFocusable = false

        val filterGroup = BusinessFragment.filterGroup

        // With no shared group the whole block is skipped, so the lists, adapters, animations and
        // listeners are left unset.
        filterGroup?.let {
            group = it
            filterTypes = group.filterTypes.map { it.clone() }.toList()
            filterStatus = group.filterStatus.map { it.clone() }.toList()

            // True only if no type is both unchecked and without categories, and no type has an
            // unchecked sub-item. A type with categories counts by its sub-items alone, since &&
            // binds tighter than ||. For example, A (no categories, checked) plus B (sub-items x
            // checked, y unchecked) gives false because of y.
            isSelectAll2 = filterTypes.none { !it.checked && !it.hasCategory || it.subItems.any { !it.checked } }

            // Initialize Animation
            inAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            outAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
            inAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
            outAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)

            addClickListener()

            // Initialize List
            rvFilter1.layoutManager = LinearLayoutManager(this)
            rvFilter2.layoutManager = LinearLayoutManager(this)
            rvFilter3.layoutManager = LinearLayoutManager(this)

            // Each adapter is given the working list itself, so in-place edits followed by
            // notifyDataSetChanged redraw it. categoryFilters is cleared and refilled rather than
            // replaced for the same reason.
            rvAdapter = FilterAdapter(filterStatus, this)
            rvFilter1.adapter = rvAdapter

            rvAdapter2 = FilterAdapter(filterTypes, this)
            rvFilter2.adapter = rvAdapter2

            rvAdapter3 = FilterAdapter(categoryFilters, this)
            rvFilter3.adapter = rvAdapter3
        }
    }

    private fun addClickListener() {
        ivBack.setOnClickListener { onBackPressed() }
        // Leaves with RESULT_CANCELED without writing any working edits back to the group.
        rlCancel1.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        rlCancel2.setOnClickListener { onBackPressed() }
        // Writes categories before types. Both steps match group entries to working copies by
        // value, not by position.
        rlDone1.setOnClickListener {
            saveCategoriesToGroup()
            saveTypes()
            setResult(Activity.RESULT_OK)
            finish()
        }
        // Merges the category page into its working type, returns to the first page, then
        // refreshes the type select-all mark from the merged state.
        rlDone2.setOnClickListener {
            saveCategories()
            onBackPressed()

            isSelectAll2 = filterTypes.none { !it.checked && !it.hasCategory || it.subItems.any { !it.checked } }
        }

        // Flips every category on the second page to the new select-all state and marks both pages
        // as changed.
        rlSelectAll.setOnClickListener {
            isSelectAll = !isSelectAll
            categoryFilters.forEach { it.checked = isSelectAll }
            rvAdapter3.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
        }

        // Applies the new state to every type and to every sub-item of every type.
        rlSelectAll2.setOnClickListener {
            isSelectAll2 = !isSelectAll2
            filterTypes.forEach { it.checked = isSelectAll2 }
            filterTypes.forEach {
                it.subItems.forEach { it.checked = isSelectAll2 }
            }
            rvAdapter2.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
        }

        // Reset acts only on the page on screen: on the category page just its categories,
        // otherwise every status, type and sub-item.
        tvReset.setOnClickListener {
            isSelectAll2 = true
            if (viewFlipper.displayedChild > 0) {
                isSelectAll = true
                categoryFilters.forEach { it.checked = true }
                rvAdapter3.notifyDataSetChanged()
                changeButton2(true)
            } else {
                filterStatus.forEach { it.checked = true }
                filterTypes.forEach { it.checked = true }
                filterTypes.forEach { it.subItems.map { it.checked = true } }
                rvAdapter.notifyDataSetChanged()
                rvAdapter2.notifyDataSetChanged()
                changeButton1(true)
            }
        }
    }

    /**
     * On the category page this reverses the slide direction and restores the first page's title
     * and close icon before flipping back. On the first page it hands off to back().
     */
    override fun onBackPressed() {
        if (viewFlipper.displayedChild > 0) {
            viewFlipper.inAnimation = inAnimPrev
            viewFlipper.outAnimation = outAnimPrev
            tvFilterTitle.text = "Filter"
            ivBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close))
            viewFlipper.showPrevious()
        } else {
            back()
        }
    }

    /**
     * Passing true shows Done in place of Cancel once something has changed; passing false
     * restores Cancel.
     */
    fun changeButton1(done: Boolean) {
        if (done) {
            rlDone1.visibility = View.VISIBLE
            rlCancel1.visibility = View.GONE
        } else {
            rlDone1.visibility = View.GONE
            rlCancel1.visibility = View.VISIBLE
        }
    }

    fun changeButton2(done: Boolean) {
        if (done) {
            rlDone2.visibility = View.VISIBLE
            rlCancel2.visibility = View.GONE
        } else {
            rlDone2.visibility = View.GONE
            rlCancel2.visibility = View.VISIBLE
        }
    }

    //################ Set/Save Types/Status ################
    private fun saveCategories() {
        // Finds the working type opened on the category page by its value, then copies each
        // category's check onto the sub-item with the same value. Nothing happens if no type was
        // opened.
        filterTypes.firstOrNull { it.value == selectedType?.value }?.let { type ->
            for (i in type.subItems.indices) {
                for (item in categoryFilters) {
                    if (item.value == type.subItems[i].value) type.subItems[i].checked = item.checked
                }
            }
            rvAdapter2.notifyDataSetChanged()
        }
    }

    private fun saveCategoriesToGroup() {
        for (type in group.filterTypes) {
            // first throws if a group type has no working copy with its value. The copies are made
            // from this same list in onCreate, so each one matches.
            filterTypes.first { it.value == type.value }.run {
                for (i in type.subItems.indices) {
                    for (j in subItems.indices) {
                        if (type.subItems[i].value == subItems[j].value) type.subItems[i].checked = subItems[j].checked
                    }
                }
            }
        }
    }

    /**
     * Copies only the types' own checked flags; sub-item checks are copied by
     * saveCategoriesToGroup.
     */
    private fun saveTypes() {
        for (i in group.filterTypes.indices) {
            for (fType in filterTypes) {
                if (fType.value == group.filterTypes[i].value) group.filterTypes[i].checked = fType.checked
            }
        }
    }
    //################ Set/Save Types/Status ################

    override fun onCheck(item: FilterItem) {
        if (item.type == "STATUS") {
            // Keeps at least one status checked. With [A checked, B unchecked], tapping A is
            // ignored because unchecking it would leave none.
            if (item.checked && filterStatus.count { it.checked } <= 1) return
            filterStatus.first { it.value == item.value }.checked = !filterStatus.first { it.value == item.value }.checked
            changeButton1(true)
            rvAdapter.notifyDataSetChanged()
        } else if (item.type == "TYPE") {
            if (item.hasCategory) {
                categoryFilters.clear()
                // Keeps a clone of the tapped type so that saveCategories can later find the
                // working type by its value. The categories are listed sorted by name.
                selectedType = filterTypes.first { it.value == item.value }.clone()
                categoryFilters.addAll(selectedType!!.subItems.sortedBy { it.name })
                rvAdapter3.notifyDataSetChanged()
                // The category page opens showing Cancel until something on it changes.
                changeButton2(false)
                viewFlipper.inAnimation = inAnimNext
                viewFlipper.outAnimation = outAnimNext
                tvFilterTitle.text = item.name
                ivBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back))
                isSelectAll = categoryFilters.all { it.checked }
                viewFlipper.showNext()
            } else {
                filterTypes.first { it.value == item.value }.checked = !filterTypes.first { it.value == item.value }.checked
                rvAdapter2.notifyDataSetChanged()
                isSelectAll2 = filterTypes.none { !it.checked && !it.hasCategory || it.subItems.any { !it.checked } }
                changeButton1(true)
            }
        } else {
            // Any other row type is a category on the second page. Both pages switch to Done, and
            // both select-all marks are recomputed.
            categoryFilters.first { it.value == item.value }.checked = !categoryFilters.first { it.value == item.value }.checked
            rvAdapter3.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
            isSelectAll2 = filterTypes.none { !it.checked && !it.hasCategory || it.subItems.any { !it.checked } }
            isSelectAll = categoryFilters.all { it.checked }
        }
    }
}
