/*
 * Lets the user review fundraiser categories of a given type, all shown as selected at first.
 * onCreate reads the "type" extra and subscribes to the view model, and onResume then requests the
 * categories for that type. Each emission of mViewModel.categories rebuilds the name and selection
 * lists and installs a new FilterByCategoryAdapter. When the adapter reports a change through
 * onClick, the cancel button becomes a DONE button, and isChange makes a later tap on it show the
 * adapter's filter keys in a toast instead of going back.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_filter_by_category.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class FilterByCategoryActivity : BaseActivity(), FilterByCategoryAdapter.ListenerAdapter {

    /**
     * Stays null until the first categories emission has been handled, which also stops onResume
     * from requesting again.
     */
    private var categoryAdapter: FilterByCategoryAdapter? = null

    var fundraiserType: String? = null

    var isChange = false

    private val categoryNames: MutableList<String> = mutableListOf()
    /**
     * Matches categoryNames by index and gets true for every category.
     */
    var selectedCategories: MutableList<Boolean> = mutableListOf()

    private val mViewModel by lazy {
        getViewModel<EditFundraisersViewModel>()
    }
    private var categories: MutableList<CategoryData> = mutableListOf()

    override fun onStart() {
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_by_category)
        if (intent.getStringExtra("type").isNotEmpty()) {
            fundraiserType = intent.getStringExtra("type")
        }
        addClickListener()
        bindViewModel()


    }

    override fun onResume() {
        super.onResume()

        // Runs on resume until the adapter is set, and sends the type in upper case. It needs a
        // non-empty "type" extra, or !! throws here.
        if (categoryAdapter == null) {
            mViewModel.getLiveCategories(fundraiserType!!.toUpperCase())
        }


    }

    private fun addClickListener() {
        ivBack.setOnClickListener {
            finish()
        }

        rlCancel.setOnClickListener {

            if (isChange) {
                // Lists the adapter's filter keys in a toast
                var string = ""
                for (i in 0..categoryAdapter?.getListKeyFilter()!!.size - 1) {
                    // Each key is added after "....", so keys k1, k2 and k3 give ".... k1....
                    // k2.... k3".
                    string = "$string.... ${categoryAdapter?.getListKeyFilter()?.get(i) ?: ""}"
                }

                Toast.makeText(this, string, Toast.LENGTH_LONG).show()
            } else {
                back()
            }


        }
    }


    private fun bindViewModel() {

        // View model errors are shown in an alert, either as the exception's localized message or
        // as a string resource.
        mViewModel.error.observe(this) {
            val message = it.localizedMessage
            showSimpleAlert(message)
        }

        mViewModel.errorResId.observe(this) {
            val message = getString(it)
            showSimpleAlert(message)
        }

        mViewModel.loading.observe(this, Observer { })




        disposeBag.add(mViewModel.categories.subscribe {

            // The lists are cleared before refilling, so a repeated emission replaces the old
            // entries instead of adding to them.
            categories.clear()
            categories.addAll(it)
            selectedCategories.clear()
            categoryNames.clear()

            for (i in 0 until categories.size) {
                selectedCategories.add(i, true)
                categoryNames.add(categories[i].name ?: "")
            }


            // The adapter gets array copies of both lists, so later changes to the lists do not
            // reach it; the zero-delay post runs this setup after the current message on the
            // looper of the thread that created the Handler.
            Handler().postDelayed({
                categoryAdapter = FilterByCategoryAdapter(
                    categoryNames.toTypedArray(),
                    selectedCategories.toTypedArray(),
                    this@FilterByCategoryActivity
                )
                rvFilterCategory.layoutManager = LinearLayoutManager(this@FilterByCategoryActivity)
                rvFilterCategory.adapter = categoryAdapter
            }, 0)

        })

    }

    // Turns the cancel button into a red "DONE" button once a category changes
    override fun onClick() {
        rlCancel.setBackground(
            ContextCompat.getDrawable(
                this@FilterByCategoryActivity,
                R.drawable.background_red_button
            )
        )
        tvCancel.text = "DONE"
        tvCancel.setTextColor(
            ContextCompat.getColorStateList(
                this,
                R.color.white
            )
        )
        // Setting this changes what a tap on the cancel button does in addClickListener.
        isChange = true

    }


}
