/*
 * Collects the type-specific details of a new fundraiser. It shows only the inputs the chosen type
 * needs, writes each edit into the shared CreateFundraiserCache.data and then tells the listener
 * through onDataChanged. The flow starts in onTypeChange, which reads the type from the cache,
 * asks the view model for categories, sets field visibility and re-checks the form. Categories are
 * picked in a SelectionDialog built over the list that the view model's categories stream keeps
 * filled, and text fields push every change to the cache. The reverse path, onDataChanged, copies
 * cache values back into the views, and Next is clickable only while isFormCompleted returns true.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import io.reactivex.disposables.CompositeDisposable
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Visibility and category loading only change when onTypeChange is called. Until then the layout's
 * own visibility applies and isFormCompleted returns false, because selectedType is null.
 */
class FundraiserCategoryTypeFragment : CreateFundraiserBaseFragment() {

    companion object {
        const val TAG = "FundraiserCategoryTypeFragment"

        fun newInstance() = FundraiserCategoryTypeFragment()
    }

    private val mViewModel by lazy { getViewModel<EditFundraisersViewModel>() }
    /**
     * Holds the categories subscription made in bindViewModel.
     */
    val disposeBag by lazy { CompositeDisposable() }

    /**
     * Filled in place by the categories stream. The selection dialog and onDataChanged both look
     * categories up here, so a cached category id can only be matched once the list has loaded.
     */
    private var categories: MutableList<CategoryData> = mutableListOf()
    private var selectedCategory: CategoryData? = null
    /**
     * Copied from CreateFundraiserCache.data.type in onTypeChange; it drives both field visibility
     * and the completion rules.
     */
    private var selectedType: String? = null

    /**
     * Every category change goes through here: it updates the label, re-evaluates the Next button,
     * then mirrors the choice into the cache and notifies the listener.
     */
    private fun setSelectedCategory(value: CategoryData?) {
        selectedCategory = value

        requireView().findViewById<LinearLayout>(R.id.viewCategory).findViewWithTag<TextView>("TextView").text = value?.name.orEmpty()
        checkFormComplete()

        // The cache holds categories as a list of ids, so a selection becomes a one-element list
        // and clearing it stores null rather than an empty list.
        CreateFundraiserCache.data.categories = value?.let { listOf(it.id) }
        listener?.onDataChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Empties the shared CreateFundraiserCache.categories collection each time this fragment
        // is created.
        CreateFundraiserCache.categories.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_category_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set next button click listener
        requireView().findViewById<LinearLayout>(R.id.btnTypeNext).setOnClickListener {
            // Forwards Next to the listener; while the form is incomplete, disableButton has made
            // the button unclickable, so this does not fire.
            listener?.onNext()
        }

        // Initial button state, after the listener, which would make the button clickable again
        disableButton()

        // These steps all call requireView, so they must run here, after the view exists, and not
        // in onCreate.
        addClickedEvent()
        addTextChangeListeners()
        bindViewModel()
    }

    /**
     * Does nothing while the cached type is null, leaving the previous type, visibility and
     * categories in place. The category request starts before visibility is updated, and the list
     * arrives later through the stream subscribed in bindViewModel.
     */
    fun onTypeChange() {
        if (CreateFundraiserCache.data.type != null) {
            selectedType = CreateFundraiserCache.data.type
            mViewModel.getCategories(selectedType!!)
            updateViewForType()
            checkFormComplete()
            listener?.onDataChanged()
        }
    }

    /**
     * The dialog lists names built from categories at click time, with null names shown as empty
     * strings. The selected position then indexes the same list to get the full CategoryData back.
     */
    private fun addClickedEvent() {
        requireView().findViewById<LinearLayout>(R.id.viewCategory)
            .findViewWithTag<View>("ViewClick")
            .setOnClickListener {
                val dialog = SelectionDialog(
                    context = activity!!,
                    data = categories.map { it.name.orEmpty() },
                    title = getString(R.string.select_a_fundraiser_type)
                )
                dialog.listener = object : SelectionDialog.Listener {
                    override fun onSelectionDialogSelected(position: Int, value: String) {
                        setSelectedCategory(categories[position])
                    }

                    override fun onSelectionDialogCanceled() {}
                }
                dialog.show()
            }
    }

    /**
     * Shared by all four text inputs so that any edit re-checks whether Next may be enabled. It
     * acts in afterTextChanged, which runs after the cache-writing watchers below have handled
     * onTextChanged.
     */
    private val commonTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { checkFormComplete() }
    }

    private fun addTextChangeListeners() {
        // Add common text watcher for form completion check
        requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").addTextChangedListener(commonTextWatcher)
        requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText").addTextChangedListener(commonTextWatcher)
        requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText").addTextChangedListener(commonTextWatcher)
        requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText").addTextChangedListener(commonTextWatcher)
        
        // Text change listeners for data update
        requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.organizationName = s.toString()
                listener?.onDataChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        
        requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.groupName = s.toString()
                listener?.onDataChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.schoolName = s.toString()
                listener?.onDataChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.schoolDistrict = s.toString()
                listener?.onDataChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun bindViewModel() {
        // Observed with the fragment as lifecycle owner. Both error forms are shown as a simple
        // alert on the host activity, and nothing is shown when the fragment has no activity.
        mViewModel.error.observe(this, Observer<Error> { error ->
            activity?.showSimpleAlert(error.localizedMessage)
        })
        mViewModel.errorResId.observe(this, Observer<Int> { id ->
            activity?.showSimpleAlert(getString(id))
        })
        // Loading state is observed but not acted on.
        mViewModel.loading.observe(this, Observer<Boolean> {})

        // Replaces the list's contents rather than the list object, so the dialog and
        // onDataChanged see the new items through the same reference.
        disposeBag.add(mViewModel.categories.subscribe {
            categories.clear()
            categories.addAll(it)
        })
    }

    /**
     * Sets each input to VISIBLE or GONE by the rules below. onTypeChange only calls this after
     * storing a non-null type, so the hide-all branch runs only if it is called while selectedType
     * is still null.
     */
    private fun updateViewForType() {
        selectedType?.let { type ->
            requireView().findViewById<LinearLayout>(R.id.viewOrganization).visibility = if (shouldShowOrganization(type)) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewCategory).visibility = if (shouldShowCategory(type)) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).visibility = if (shouldShowSchoolDistrict(type)) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewGroupName).visibility = if (shouldShowGroupName(type)) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolName).visibility = if (shouldShowSchoolName(type)) View.VISIBLE else View.GONE
        } ?: run {
            // Hide all fields when no type is selected
            requireView().findViewById<LinearLayout>(R.id.viewOrganization).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewCategory).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewGroupName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolName).visibility = View.GONE
        }
    }

    /**
     * Organization shows for every type except SCHOOL and INDIVIDUAL, including types the other
     * rules do not name. For example, "YOUTH SPORTS" gets the organization field and nothing else.
     */
    private fun shouldShowOrganization(type: String): Boolean {
        return type != "SCHOOL" && type != "INDIVIDUAL"
    }

    /**
     * Category shows for exactly four types; "SCHOOL" shows the district, school name and group
     * name fields instead.
     */
    private fun shouldShowCategory(type: String): Boolean {
        return type == "INDIVIDUAL" || type == "CHARITY" || type == "CHURCH" || type == "MISCELLANEOUS"
    }

    private fun shouldShowSchoolDistrict(type: String): Boolean {
        return type == "SCHOOL"
    }

    private fun shouldShowGroupName(type: String): Boolean {
        return type == "SCHOOL"
    }

    private fun shouldShowSchoolName(type: String): Boolean {
        return type == "SCHOOL"
    }

    /**
     * Restores full opacity, clickability and focusability, undoing all three changes made by
     * disableButton.
     */
    private fun enableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnTypeNext).apply {
            alpha = 1.0f
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * Dims the button to 0.3 alpha and makes it unclickable and unfocusable, which also blocks the
     * click listener set in onViewCreated.
     */
    private fun disableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnTypeNext).apply {
            alpha = 0.3f
            isClickable = false
            isFocusable = false
        }
    }

    /**
     * Called after category changes, type changes, text edits and cache syncs, so the button
     * always reflects the current inputs.
     */
    private fun checkFormComplete() {
        val isComplete = isFormCompleted()
        if (isComplete) {
            enableButton()
        } else {
            disableButton()
        }
    }

    /**
     * Requires trimmed non-empty text in each input the type shows, plus a chosen category where
     * the category picker is visible. For example, "CHURCH" with organization "  " and a chosen
     * category is incomplete, because the trimmed name is empty. A null type returns false, while
     * a non-null type not listed in the when falls through and counts as complete.
     */
    private fun isFormCompleted(): Boolean {
        selectedType?.let { type ->
            when (type) {
                "CHARITY" -> {
                    // Organization and category fields visible for charity
                    val orgName = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString()
                    val category = selectedCategory
                    
                    return !orgName.trim().isEmpty() && category != null
                }
                "SCHOOL" -> {
                    // Only district, name, and group name fields visible for school
                    val schoolDistrict = requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText").text.toString()
                    val schoolName = requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText").text.toString()
                    val groupName = requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText").text.toString()
                    
                    return !schoolDistrict.trim().isEmpty() && !schoolName.trim().isEmpty() && !groupName.trim().isEmpty()
                }
                "INDIVIDUAL" -> {
                    // Only category field visible for individual
                    val category = selectedCategory
                    
                    return category != null
                }
                "CHURCH" -> {
                    // Organization and category fields visible, others hidden for church
                    val orgName = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString()
                    val category = selectedCategory
                    
                    return !orgName.trim().isEmpty() && category != null
                }
                "YOUTH SPORTS" -> {
                    // Only organization field visible for youth sports
                    val orgName = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString()
                    return !orgName.trim().isEmpty()
                }
                "COMMUNITY SERVICE ORGANIZATION" -> {
                    // Only organization field visible for community service
                    val orgName = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString()
                    return !orgName.trim().isEmpty()
                }
                "MISCELLANEOUS" -> {
                    // Organization and category fields visible for miscellaneous
                    val orgName = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString()
                    val category = selectedCategory
                    return !orgName.trim().isEmpty() && category != null
                }
                else -> {}
            }
        } ?: return false

        // Reached only by a non-null type that has no branch above.
        return true
    }

    /**
     * Pulls the cache back into this form, comparing first so that only values that differ are
     * written. This matters because setText fires the field watchers, which would write the cache
     * again and call listener?.onDataChanged.
     */
    override fun onDataChanged() {
        // Update selected category from cache
        val cacheCategoryId = CreateFundraiserCache.data.categories?.firstOrNull()
        // If the cached id is not yet in categories, for example before the stream delivers, the
        // current selection is kept. A null cached id clears the selection instead.
        if (selectedCategory?.id != cacheCategoryId) {
            if (cacheCategoryId != null) {
                val category = categories.find { it.id == cacheCategoryId }
                if (category != null) setSelectedCategory(category)
            } else {
                setSelectedCategory(null)
            }
        }

        // Update group name
        val groupNameField = requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText")
        // A null cache value is treated as empty text, so a blank field with a null cache entry is
        // left untouched.
        if (groupNameField.text.toString() != (CreateFundraiserCache.data.groupName ?: "")) {
            groupNameField.setText(CreateFundraiserCache.data.groupName ?: "")
        }

        // Update school name
        val schoolNameField = requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText")
        if (schoolNameField.text.toString() != (CreateFundraiserCache.data.schoolName ?: "")) {
            schoolNameField.setText(CreateFundraiserCache.data.schoolName ?: "")
        }

        // Update school district
        val schoolDistrictField = requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText")
        if (schoolDistrictField.text.toString() != (CreateFundraiserCache.data.schoolDistrict ?: "")) {
            schoolDistrictField.setText(CreateFundraiserCache.data.schoolDistrict ?: "")
        }

        // Update organization name
        val orgNameField = requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText")
        if (orgNameField.text.toString() != (CreateFundraiserCache.data.organizationName ?: "")) {
            orgNameField.setText(CreateFundraiserCache.data.organizationName ?: "")
        }


        // Check form completion after updating data
        checkFormComplete()
    }
}
