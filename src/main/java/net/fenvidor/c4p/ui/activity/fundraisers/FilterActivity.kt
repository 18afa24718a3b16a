/*
 * Shows a two-page filter screen in a ViewFlipper: page one lists status and type filters, page
 * two lists the categories of one chosen type. onCreate clones the status and type items of the
 * group named by the "type" extra, so edits touch only these copies until Done on page one writes
 * their checked flags back into the shared group and returns RESULT_OK. Tapping a type that has
 * categories loads its sub-items into categoryFilters and flips to page two, and Done there copies
 * them back into filterTypes before flipping back. The two select-all setters keep their check
 * icons in step with their flags.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterGroup
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterItem
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment

/**
 * Each FilterAdapter reports taps through onCheck, which decides from the item's type which list
 * to change.
 */
open class FilterActivity : BaseActivity(), FilterAdapter.ListenerAdapter {

    //ini animasi untuk halaman prev dan next
    lateinit var inAnimNext: Animation
    lateinit var outAnimNext: Animation
    lateinit var inAnimPrev: Animation
    lateinit var outAnimPrev: Animation

    /**
     * rvAdapter shows filterStatus in rvFilter1, rvAdapter2 shows filterTypes in rvFilter2, and
     * rvAdapter3 shows categoryFilters in rvFilter3.
     */
    private lateinit var rvAdapter: FilterAdapter
    private lateinit var rvAdapter2: FilterAdapter
    private lateinit var rvAdapter3: FilterAdapter
    /**
     * Set when page two opens; saveCategories finds the type to update by matching this value.
     */
    var selectedType: FilterItem? = null
    /**
     * True when every category on page two is checked; the setter also swaps the icon, so it must
     * only be assigned after setContentView.
     */
    var isSelectAll = true
        set(value) {
            field = value
            findViewById<ImageView>(R.id.ivCheckSelectAll).setImageResource(
                if (value) R.drawable.ic_check_filter_on else R.drawable.ic_check_filter_off
            )
        }
    /**
     * True when every type without categories is checked and every sub-item of every type is
     * checked.
     */
    var isSelectAll2 = true
        set(value) {
            field = value
            findViewById<ImageView>(R.id.ivCheckSelectAll2).setImageResource(
                if (value) R.drawable.ic_check_filter_on else R.drawable.ic_check_filter_off
            )
        }
    /**
     * The same list instance is handed to rvAdapter3, so it is cleared and refilled in place
     * rather than replaced.
     */
    var categoryFilters = mutableListOf<FilterItem>()
    lateinit var group: FilterGroup
    var filterTypes = listOf<FilterItem>()
    var filterStatus = listOf<FilterItem>()


    //method ketika activity di launch dan akan mengkonfigurasi objek dan variable
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filter)

        // The group of the tab named by the "type" extra (FilterActivity2), else the "all" group.
        // Throws if filterData has no entry for it.
        group = FundraisersFragment.filterData[intent.getStringExtra("type") ?: "all"]!!

        // Clones let Cancel drop all edits, because the group's own items change only in the save
        // methods.
        filterTypes = group.filterTypes.map { it.clone() }
        filterStatus = group.filterStatus.map { it.clone() }

        // && binds tighter than ||, so a type with categories counts only through its sub-items;
        // e.g. one unchecked plain type makes this false.
        isSelectAll2 =
            !filterTypes.any { it.checked == false && !it.hasCategory || it.subItems.any { !it.checked } }

        //ini adalah animasi pindah next(menuju ke dari ke kanan ke kiri) & prev(kebalikan dari next)
        inAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
        outAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
        inAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        outAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)

        //onclick listener
        addClickListener()

        //recyclerview dari xml
        findViewById<RecyclerView>(R.id.rvFilter1).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvFilter2).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvFilter3).layoutManager = LinearLayoutManager(this)

        //set adapter , data dan onclick recyclerview
        rvAdapter = FilterAdapter(filterStatus, this)
        // The adapter keeps the list reference, so later in-place changes show after
        // notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.rvFilter1).adapter = rvAdapter

        rvAdapter2 = FilterAdapter(filterTypes, this)
        findViewById<RecyclerView>(R.id.rvFilter2).adapter = rvAdapter2

        rvAdapter3 = FilterAdapter(categoryFilters, this)
        findViewById<RecyclerView>(R.id.rvFilter3).adapter = rvAdapter3
    }

    // method untuk menambahkan onclick listener
    private fun addClickListener() {
        //onclick untuk ikon close(x)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        //onclick untuk action option
        findViewById<RelativeLayout>(R.id.rlCancel1).setOnClickListener {
            // Leaves without calling any save method, so the group keeps its old flags.
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<RelativeLayout>(R.id.rlCancel2).setOnClickListener {
            onBackPressed()
        }

        // Copies the cloned flags into the group by value before reporting RESULT_OK.
        findViewById<RelativeLayout>(R.id.rlDone1).setOnClickListener {
            // set value array yang berbeda untuk disimpan di fragment
            saveCategoriesToGroup()
            saveStatus()
            saveTypes()
            setResult(RESULT_OK)
            finish()
        }
        findViewById<RelativeLayout>(R.id.rlDone2).setOnClickListener {
            // Categories are copied into filterTypes before flipping back, and isSelectAll2 is
            // then recomputed from the updated sub-items.
            saveCategories()
            onBackPressed()
            isSelectAll2 =
                !filterTypes.any { !it.checked && !it.hasCategory || it.subItems.any { !it.checked } }
        }
        findViewById<RelativeLayout>(R.id.rlSelectAll).setOnClickListener {
            isSelectAll = !isSelectAll
            categoryFilters.forEach {
                it.checked = isSelectAll
            }
            rvAdapter3.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
        }
        findViewById<RelativeLayout>(R.id.rlSelectAll2).setOnClickListener {
            // Sets both the type flags and every sub-item, including those of types with
            // categories.
            isSelectAll2 = !isSelectAll2
            filterTypes.forEach {
                it.checked = isSelectAll2
            }
            filterTypes.forEach {
                it.subItems.forEach {
                    it.checked = isSelectAll2
                }
            }
            rvAdapter2.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
        }

        // On page two only the categories are reset; on page one status, types and sub-items are
        // reset, the sub-items taking isSelectAll2, which was just set to true.
        findViewById<TextView>(R.id.tvReset).setOnClickListener {
            isSelectAll2 = true
            if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 0) {
                isSelectAll = true
                categoryFilters.forEach {
                    it.checked = true
                }
                rvAdapter3.notifyDataSetChanged()
                changeButton2(true)
            } else {
                filterStatus.forEach {
                    it.checked = true
                }
                filterTypes.forEach {
                    it.checked = true
                }
                filterTypes.forEach {
                    it.subItems.forEach {
                        it.checked = isSelectAll2
                    }
                }
                rvAdapter.notifyDataSetChanged()
                rvAdapter2.notifyDataSetChanged()
                changeButton1(true)
            }
        }
    }

    // method ketika button back di android (arrow kebelakang)
    override fun onBackPressed() {
        // A displayed child above 0 means page two, which flips back without saving its
        // categories.
        if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 0) {
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = inAnimPrev
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = outAnimPrev
            findViewById<TextView>(R.id.tvFilterTitle).text = "Filter"
            findViewById<ImageView>(R.id.ivBack).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_close)
            )
            findViewById<ViewFlipper>(R.id.viewFlipper).showPrevious()
        } else back()
    }

    //untuk ganti tombol done/cancel di option 1 (status dan type)
    fun changeButton1(done: Boolean) {
        // true shows Done and hides Cancel; false does the reverse.
        if (done) {
            findViewById<RelativeLayout>(R.id.rlDone1).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlCancel1).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlDone1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlCancel1).visibility = View.VISIBLE
        }
    }

    //untuk ganti tombol done/cancel di option 2 (category)
    fun changeButton2(done: Boolean) {
        if (done) {
            findViewById<RelativeLayout>(R.id.rlDone2).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlCancel2).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.rlDone2).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlCancel2).visibility = View.VISIBLE
        }
    }

    //save kategori yang dipilih
    private fun saveCategories() {
        // Does nothing when no type matches selectedType; otherwise copies each category's flag
        // onto the sub-item with the same value.
        filterTypes.firstOrNull { it.value == selectedType?.value }?.apply {
            for (i in 0 until subItems.size) {
                categoryFilters.forEach {
                    if (it.value == subItems[i].value) {
                        subItems[i].checked = it.checked
                    }
                }
            }
            rvAdapter2.notifyDataSetChanged()
        }
    }

    //save hasil filter kategori ke group fragment
    private fun saveCategoriesToGroup() {
        // Copies only sub-item flags. The type flags themselves are written by saveTypes. Every
        // group type has a clone in filterTypes, so first finds a match.
        group.filterTypes.forEach {
            val type = filterTypes.first { t -> t.value == it.value }
            it.subItems.forEach { t ->
                type.subItems.forEach { s ->
                    if (t.value == s.value) t.checked = s.checked
                }
            }
        }
    }

    //save hasil filter status ke group fragment
    private fun saveStatus() {
        // Matches by value, not by position, so both lists may be ordered differently.
        for (i in 0 until group.filterStatus.size)
            filterStatus.forEach {
                if (it.value == group.filterStatus[i].value)
                    group.filterStatus[i].checked = it.checked
            }
    }

    //save hasil filter type ke group fragment
    private fun saveTypes() {
        // For each group type, takes the checked flag of the clone with the same value.
        for (i in 0 until group.filterTypes.size) {
            filterTypes.forEach {
                if (it.value == group.filterTypes[i].value) group.filterTypes[i].checked =
                    it.checked
            }
        }
    }

    /**
     * "STATUS" and "TYPE" items are handled by type; any other type is treated as a category on
     * page two.
     */
    override fun onCheck(item: FilterItem) {
        if (item.type == "STATUS") {
            // Stops the last checked status from being unchecked; e.g. with only one status
            // checked, tapping it returns early.
            if (item.checked && filterStatus.count { it.checked } <= 1) return
            filterStatus.first { f -> f.value == item.value }.apply {
                checked = !checked
            }
            changeButton1(true)
            rvAdapter.notifyDataSetChanged()
        } else if (item.type == "TYPE") {
            if (item.hasCategory) {
                categoryFilters.clear()
                // sortedBy on !checked puts checked categories first and keeps their order; e.g.
                // [a off, b on] becomes [b, a].
                selectedType = filterTypes.first { it.value == item.value }.clone()
                categoryFilters.addAll(selectedType!!.subItems.sortedBy { !it.checked })
                rvAdapter3.notifyDataSetChanged()
                // Page two opens showing Cancel until a category is toggled.
                changeButton2(false)
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = inAnimNext
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = outAnimNext
                findViewById<TextView>(R.id.tvFilterTitle).text = item.name
                findViewById<ImageView>(R.id.ivBack).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_back)
                )
                // Computed from the freshly loaded categories so the select-all icon matches them
                // before the flip.
                isSelectAll = !categoryFilters.any { !it.checked }
                findViewById<ViewFlipper>(R.id.viewFlipper).showNext()
            } else {
                filterTypes.first { it.value == item.value }.apply {
                    checked = !checked
                }
                rvAdapter2.notifyDataSetChanged()
                isSelectAll2 =
                    !filterTypes.any { !it.checked && !it.hasCategory || !it.subItems.all { it.checked } }
                changeButton1(true)
            }
        } else {
            // Both Done buttons appear, since a category change must be saved on page two and then
            // on page one.
            categoryFilters.first { it.value == item.value }.apply {
                checked = !checked
            }
            rvAdapter3.notifyDataSetChanged()
            changeButton1(true)
            changeButton2(true)
            isSelectAll = !categoryFilters.any { !it.checked }
        }
    }
}
