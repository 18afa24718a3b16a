/*
 * Shows a fundraiser draft for review and lets the user edit it in place, keeping every field in
 * step with the shared CreateFundraiserCache.data. User input flows one way: text watchers,
 * property setters and child-activity results write into the cache, re-run checkFormComplete and
 * notify the listener. Data flows back the other way in onDataChanged, which copies the cache into
 * the views and only touches a view whose text differs. Types, categories and fee settings come
 * from view-model streams held in disposeBag. The Stripe account comes through the activity-scoped
 * view model, and all of these are wired up in onViewCreated before loading starts.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Date

import kotlinx.android.synthetic.main.fragment_fundraiser_review.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringLinkPattern
import net.fenvidor.c4p.common.extension.capitalizeWords
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.EventObserver
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.model.StripeKey
import net.fenvidor.c4p.ui.activity.calendar.CalendarActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.DescriptionActivity
import net.fenvidor.c4p.ui.activity.fundraisers.EditImagesActivity
import net.fenvidor.c4p.ui.activity.fundraisers.EditStoryActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.FundViewPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.CreateFundraiserBaseFragment

/**
 * Submit and save draft are both reported through listener.onDone, with true for submit and false
 * for draft. Which fields show depends on the selected fundraiser type.
 */
class FundraiserReviewFragment : CreateFundraiserBaseFragment() {

    /**
     * Last end date picked in the calendar, parsed into a Date before it is written to the cache
     * as an API string.
     */
    var date: Date? = null

    /**
     * Assigned in initViewPagerAdapter during onViewCreated. onDataChanged, the image result
     * handler and onDestroy all read it, so they need that step to have run first.
     */
    private lateinit var fundVpAdapter: FundViewPagerAdapter

    private val mSettingViewModel: FundraiserSettingsViewModel by viewModel()
    private val mViewModel: EditFundraisersViewModel by viewModel()
    /**
     * Scoped to the host activity rather than this fragment. This makes the Stripe account it
     * publishes, and connectStripe, shared with the rest of the creation flow.
     */
    private val activityViewModel: CreateFundraiserViewModel by sharedViewModel()

    /**
     * Replaced wholesale each time the view model's fundraiserTypes stream emits.
     */
    private var fundraisersTypes: MutableList<String> = mutableListOf()
    /**
     * Assigning a type reloads its categories, relabels the type row, recomputes the fee and
     * writes the type to the cache. A null type skips the label and fee work but is still written
     * to the cache, and the form is still refreshed.
     */
    private var selectedType: String? = null
        set(value) {
            field = value
            if (value != null) {
                mViewModel.getCategories(value)
                // The raw type is lowercased before capitalizeWords, so the label is built from
                // "charity" rather than "CHARITY".
                viewType.findViewWithTag<TextView>("TextView_Value").text = value.toLowerCase().capitalizeWords()
                if (value == "INDIVIDUAL") {
                    // The start date row is hidden for INDIVIDUAL in onDataChanged, so any cached
                    // start date is dropped rather than kept invisibly.
                    CreateFundraiserCache.data.startDate = null
                    btnSubmit.text = getString(R.string.submit_for_approval)
                } else {
                    btnSubmit.text = getString(R.string.submit_for_approval)
                }
                // The fee is 100 minus the split ratio setting for the cached type. For example, a
                // ratio of 95 gives simpleDouble(5.0) followed by "%". With no matching setting
                // the ratio is 0.0, so the row reads 100.
                viewFee.findViewWithTag<TextView>("TextView_Value").text =
                    "${Utils.simpleDouble(100 - this.getValueFromType(CreateFundraiserCache.data.type ?: ""))}%"
            }
            // Written even when value is null, so clearing the selection also clears the cached
            // type.
            CreateFundraiserCache.data.type = value
            updateViewForType()
            checkFormComplete()
            listener?.onDataChanged()
        }

    internal var categories: MutableList<CategoryData> = mutableListOf()
    /**
     * Only the id of the chosen category reaches the cache, wrapped as a one-element list. A null
     * selection stores null instead of an empty list.
     */
    internal var selectedCategory: CategoryData? = null
        set(value) {
            field = value
            viewCategory.findViewWithTag<TextView>("TextView_Value").text = value?.name ?: ""
            checkFormComplete()
            CreateFundraiserCache.data.categories = if (value != null) listOf(value.id) else null
            listener?.onDataChanged()
        }

    private var fundraiserSettings: MutableList<Setting> = mutableListOf()

    /**
     * The cache is written first, so a null still clears taxDeductible. The label and the extra
     * tax description only change for a non-null value. "No" reveals additionTaxDesc and "Yes"
     * hides it.
     */
    internal var tax: Boolean? = null
        set(value) {
            field = value
            CreateFundraiserCache.data.taxDeductible = value
            if (value != null) {
                if (value) {
                    viewTax.findViewWithTag<TextView>("TextView_Value").text = getString(R.string.yes)
                    CreateFundraiserCache.data.taxDeductible = true
                    checkFormComplete()
                    additionTaxDesc.visibility = View.GONE
                    listener?.onDataChanged()
                } else {
                    viewTax.findViewWithTag<TextView>("TextView_Value").text = getString(R.string.no)
                    CreateFundraiserCache.data.taxDeductible = false
                    checkFormComplete()
                    additionTaxDesc.visibility = View.VISIBLE
                    listener?.onDataChanged()
                }
            }
        }

    /**
     * clear() in onDestroyView disposes the subscriptions but leaves the container usable. This
     * lets the lazy instance be refilled if the view is created again.
     */
    val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_review, container, false)
    }

    /**
     * Click handlers and watchers are attached before bindViewModel, and both happen before the
     * data loads. The subscribers are therefore in place when preLoadData and getSettings start
     * producing types, categories and settings.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as BaseActivity).hideKeyboard()
        addClickedEvent()
        initViewPagerAdapter()
        bindViewModel()
        mViewModel.preLoadData()
        mSettingViewModel.getSettings()
    }

    private fun initViewPagerAdapter() {
        // activity!! throws if the fragment is detached. The indicator follows the pager, so it
        // must be set up after the adapter is attached.
        fundVpAdapter = FundViewPagerAdapter(activity!!)
        viewPager.adapter = fundVpAdapter
        indicator.setupWithViewPager(viewPager)
    }

    private fun addClickedEvent() {

        // The clear icon starts hidden and is only shown once an end date exists, either from the
        // calendar result or from the cache in onDataChanged.
        ivClear.visibility = View.GONE
        // Clearing the end date empties both the label and the cached expiredDate. It does not
        // re-run checkFormComplete or notify the listener.
        ivClear.setOnClickListener {
            tvEndDate.text = ""
            CreateFundraiserCache.data.expiredDate = null
            ivClear.visibility = View.GONE
        }

        btnSubmit.setOnClickListener {
            // Submit
            listener?.onDone(true)
        }

        lnEditImage.setOnClickListener {
            val intent = Intent(activity!!, EditImagesActivity::class.java)
            // EditImagesActivity works on a static photo list. It is refilled from the cache
            // before launch and copied back under request code 999.
            EditImagesActivity.photos.clear()
            EditImagesActivity.photos.addAll(CreateFundraiserCache.images)
            startActivityForResult(intent, 999)
        }

        // The description editor and the story editor below share request code 100.
        // onActivityResult tells them apart by result code: 222 carries descriptionInput and 111
        // carries storyInput.
        viewDesc.findViewWithTag<View>("TextView_Value").setOnClickListener {
            val intent = Intent(activity!!, DescriptionActivity::class.java)
            intent.putExtra("description", viewDesc.findViewWithTag<TextView>("TextView_Value").text)
            // Check selectedType
            val title =
                if (selectedType == "CHARITY") getString(R.string.edit_mission_statement) else getString(
                    R.string.edit_desc
                )
            intent.putExtra("title", title)
            val subtitle =
                if (selectedType == "CHARITY") getString(R.string.mission_statement) else getString(
                    R.string.description_title
                )
            intent.putExtra("subtitle", subtitle)
            startActivityForResult(intent, 100)
        }
        viewOurStory.setOnClickListener {
            val intent = Intent(activity!!, EditStoryActivity::class.java)
            intent.putExtra("ourStory", viewOurStory.findViewWithTag<TextView>("TextView_Value").text)
            startActivityForResult(intent, 100)
        }

        btnSaveDraft.setOnClickListener {
            // save draft
            if (checkSocialFields()) {
                // Facebook and website rows are hidden for INDIVIDUAL in onDataChanged, so those
                // values are nulled before saving.
                if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
                    CreateFundraiserCache.data.facebook = null
                    CreateFundraiserCache.data.website = null
                }
                listener?.onDone(false)
            }
        }

        viewTax.findViewWithTag<View>("ViewClick").setOnClickListener {
            val options = arrayOf(getString(R.string.yes), getString(R.string.no))
            // Maps the tri-state tax flag to a dialog index. Null gives -1, which leaves no option
            // preselected.
            val checked = when (tax) {
                true -> 0
                false -> 1
                null -> -1
            }
            AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(options, checked) { dialog, which ->
                    tax = which == 0
                    dialog.dismiss()
                }
                .show()
        }
        viewCategory.findViewWithTag<View>("ViewClick").setOnClickListener {
            // Null names are shown as empty entries so the dialog indices stay aligned with
            // categories.
            val names = categories.map { it.name ?: "" }.toTypedArray()
            AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(names, categories.indexOf(selectedCategory)) { dialog, which ->
                    selectedCategory = categories[which]
                    dialog.dismiss()
                }
                .show()
        }

        // The calendar gets the current start and end labels converted back through
        // showDateFromReturnBackUp. Its result returns under request code 1.
        viewStartDate.findViewWithTag<View>("ViewClick").setOnClickListener {
            val intent = Intent(activity, CalendarActivity::class.java)
            val startDate = Utils.showDateFromReturnBackUp(tvStartDate.text.toString())
            val date2 = Utils.showDateFromReturnBackUp(tvEndDate.text.toString())
            intent.putExtra("date", startDate)
            intent.putExtra("endDate", date2)
            startActivityForResult(intent, 1)
        }
        viewEndDate.findViewWithTag<View>("ViewClick").setOnClickListener {
            val intent = Intent(activity, CalendarActivity::class.java)

            val date1 = Utils.showDateFromReturnBackUp(tvStartDate.text.toString())
            val date2 = Utils.showDateFromReturnBackUp(tvEndDate.text.toString())

            // INDIVIDUAL fundraisers have no start date row, so only other types send a start date
            // to the calendar.
            if (CreateFundraiserCache.data.type != "INDIVIDUAL") {
                intent.putExtra("startDate", date1)
            }

            intent.putExtra("deselect", true)
            // An unparseable or empty end label falls back to now. For example, with no end date
            // and a start date in the future, the start date is the one passed.
            val currentDate = Utils.dateFromString(date2) ?: Date()
            // Open the calendar on the later of the two dates
            intent.putExtra("date", if (currentDate > (Utils.dateFromString(date1) ?: Date())) date2 else date1)
            startActivityForResult(intent, 2)
        }

        // Blank titles are not written to the cache, so the previous non-blank name is kept. They
        // also disable both buttons, which checkFormComplete never does to save draft.
        viewTitle.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(title: Editable?) {
                if (title.toString().isNotBlank()) {
                    CreateFundraiserCache.data.name = title.toString()
                    checkFormComplete()
                    listener?.onDataChanged()
                } else {
                    disableButton()
                    disableSaveDraftButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Unlike the title, any text including an empty string goes straight to the cache.
        viewOrganization.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.organizationName = s.toString()
                checkFormComplete()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewYoutube.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // YouTube is stored as a single-element list. An empty field is stored as a list
                // holding "".
                CreateFundraiserCache.data.youtube = listOf(s.toString())
                listener?.onDataChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        viewFacebook.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.facebook = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        viewWebsite.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                CreateFundraiserCache.data.website = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // Same rule as the title: non-blank text updates the cache and re-checks, and blank text
        // disables both buttons and leaves the cached group name as it was.
        viewGroupName.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(fundraiserName: CharSequence?, start: Int, before: Int, count: Int) {
                if (fundraiserName.toString().isNotBlank()) {
                    CreateFundraiserCache.data.groupName = fundraiserName.toString()
                    checkFormComplete()
                    listener?.onDataChanged()
                } else {
                    disableButton()
                    disableSaveDraftButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // Non-blank text updates the cached school name. Blank text disables both buttons without
        // touching the cache.
        viewSchoolName.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(fundraiserName: CharSequence?, start: Int, before: Int, count: Int) {
                if (fundraiserName.toString().isNotBlank()) {
                    CreateFundraiserCache.data.schoolName = fundraiserName.toString()
                    checkFormComplete()
                    listener?.onDataChanged()
                } else {
                    disableButton()
                    disableSaveDraftButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // Non-blank text updates the cached school district. Blank text disables both buttons
        // without touching the cache.
        viewSchoolDistrict.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(fundraiserName: CharSequence?, start: Int, before: Int, count: Int) {
                if (fundraiserName.toString().isNotBlank()) {
                    CreateFundraiserCache.data.schoolDistrict = fundraiserName.toString()
                    checkFormComplete()
                    listener?.onDataChanged()
                } else {
                    disableButton()
                    disableSaveDraftButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewAddress.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.address = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewAreaServed.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.areaServed = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewCity.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.city = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewState.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.state = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewZipCode.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.zipCode = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        // Non-blank text updates the cached employer id. Blank text disables both buttons without
        // touching the cache.
        viewEmployerId.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(employerId: CharSequence?, start: Int, before: Int, count: Int) {
                if (employerId.toString().isNotBlank()) {
                    CreateFundraiserCache.data.employerId = employerId.toString()
                    checkFormComplete()
                    listener?.onDataChanged()
                } else {
                    disableButton()
                    disableSaveDraftButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        viewGoal.findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Non-numeric or empty input stores null. For example, "250" stores 250.0 and
                // "abc" stores null.
                CreateFundraiserCache.data.donationGoal = s.toString().toDoubleOrNull()
                checkFormComplete()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        // The bank label is never edited by the user. This watcher re-checks the form whenever
        // code changes the label's text.
        viewBankInfo.findViewWithTag<TextView>("TextView_Value").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                checkFormComplete()
                listener?.onDataChanged()
            }
        })

        btnStripeConnect.setOnClickListener {
            // Hides the connected panel, then asks for a Stripe key. The key arrives through
            // navigateToStripeConnect and opens the connect screen.
            rlStripeAccountConnected.visibility = View.GONE
            mViewModel.getStripeKey()
        }
        changeStripeAccountButton.setOnClickListener { mViewModel.getStripeKey() }
    }

    /**
     * Setting names are matched by stripping the prefix and turning underscores into spaces. For
     * example, "DONATION_SPLIT_RATIO_CHARITY" matches type "CHARITY", and a multi-word suffix such
     * as "A_B" would only match "A B". No match, or a null value, gives 0.0.
     */
    private fun getValueFromType(type: String): Double =
        fundraiserSettings.firstOrNull {
            (it.name ?: "").replace("DONATION_SPLIT_RATIO_", "").replace("_", " ") == type
        }?.value?.toDouble() ?: 0.0

    private fun bindViewModel() {
        mViewModel.error.observe(this, Observer<Error> {
            activity?.let { a -> a.showSimpleAlert(it.localizedMessage) }
        })
        mViewModel.errorResId.observe(this, Observer<Int> {
            activity?.let { a -> a.showSimpleAlert(getString(it)) }
        })
        mViewModel.loading.observe(this, Observer { })
        // Emitted when the activity-level account changes, for example after connectStripe. It
        // swaps the panels, shows the e-mail or falls back to stripe_id when the e-mail is empty,
        // stores the account in the cache and re-checks.
        activityViewModel.stripeAccount.observe(this, Observer {
            rlStripeAccountNotConnected.visibility = View.GONE
            rlStripeAccountConnected.visibility = View.VISIBLE
            if (it.email != null
                && it.email.toString().isNotEmpty()
            ) tvStripeEmailReview.text = it.email ?: getString(R.string.stripe_not_connected)
            else tvStripeEmailReview.text = it.stripe_id
            CreateFundraiserCache.data.stripeAccount = it

            checkFormComplete()
        })
        // Bind types
        disposeBag.add(mViewModel.fundraiserTypes.subscribe(Consumer {
            fundraisersTypes.clear()
            fundraisersTypes.addAll(it)
        }))

        // Bind categories
        disposeBag.add(mViewModel.categories.subscribe(Consumer {
            categories.clear()
            categories.addAll(it)
            // After a reload, reselects the cached category if its id is in the new list. The id
            // check avoids re-running the setter when the selection already matches.
            CreateFundraiserCache.data.categories?.firstOrNull()?.let { shortId ->
                categories.firstOrNull { c -> c.id == shortId }
            }?.let { c -> if (selectedCategory?.id != c.id) selectedCategory = c }
        }))

        // Bind settings
        disposeBag.add(mSettingViewModel.fundraiserSettings.subscribe(Consumer {
            // Settings are appended, and the fee is only refreshed once a type has been chosen.
            // Until then the fee row is left as it is.
            fundraiserSettings.addAll(it)
            if (selectedType != null) {
                viewFee.findViewWithTag<TextView>("TextView_Value").text =
                    "${Utils.simpleDouble(100 - this.getValueFromType(CreateFundraiserCache.data.type ?: ""))}%"
            }
        }))

        // Observed with the view lifecycle, so navigation events stop arriving once the view is
        // destroyed.
        mViewModel.navigateToStripeConnect.observe(viewLifecycleOwner,
            EventObserver { this.openStripeConnect(it) })
    }

    private fun openStripeConnect(stripeKey: StripeKey) {
        activity?.let {
            // The result returns under REQUEST_CODE_STRIPE_CONNECT and carries the authorization
            // code.
            startActivityForResult(
                StripeConnectActivity.createIntent(it, stripeKey),
                REQUEST_CODE_STRIPE_CONNECT
            )
        }
    }

    /**
     * Applies the per-type visibility rules. For example, SCHOOL shows school name, district,
     * group name, address and tax rows, and hides organization, category, area served and our
     * story. A null type hides the listed detail rows but leaves the tax, employer id and story
     * rows as they were.
     */
    private fun updateViewForType() {
        selectedType?.also {
            viewOrganization.visibility = if (shouldShowOrganization(it)) View.VISIBLE else View.GONE
            viewCategory.visibility = if (shouldShowCategory(it)) View.VISIBLE else View.GONE
            viewSchoolDistrict.visibility =
                if (shouldShowSchoolDistrict(it)) View.VISIBLE else View.GONE
            viewGroupName.visibility = if (shouldShowGroupName(it)) View.VISIBLE else View.GONE
            viewSchoolName.visibility = if (shouldShowSchoolName(it)) View.VISIBLE else View.GONE
            viewAddress.visibility = if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE
            viewCity.visibility = if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE
            viewState.visibility = if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE
            viewZipCode.visibility = if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE
            // Area served needs both rules, so in practice it only appears for CHARITY.
            viewAreaServed.visibility =
                if (shouldShowAddressInfos(it) && shouldShowAreaServed(it)) View.VISIBLE else View.GONE
            viewTax.visibility = if (shouldShowTaxInfos(it)) View.VISIBLE else View.GONE
            // The employer id also depends on the cached tax flag, so onDataChanged recomputes it
            // after tax changes.
            viewEmployerId.visibility =
                if (shouldShowTaxInfos(it) && shouldShowEmployerId()) View.VISIBLE else View.GONE
            viewOurStory.visibility = if (shouldShowOurStory(it)) View.VISIBLE else View.GONE

            if (selectedType == "CHARITY") {
                viewDesc.findViewWithTag<TextView>("TextView_Title").text = getString(R.string.mission_statement)
            } else {
                viewDesc.findViewWithTag<TextView>("TextView_Title").text = getString(R.string.description_title)
            }

        } ?: run {
            viewOrganization.visibility = View.GONE
            viewCategory.visibility = View.GONE
            viewSchoolDistrict.visibility = View.GONE
            viewGroupName.visibility = View.GONE
            viewSchoolName.visibility = View.GONE
            viewAddress.visibility = View.GONE
            viewCity.visibility = View.GONE
            viewState.visibility = View.GONE
            viewZipCode.visibility = View.GONE
            viewAreaServed.visibility = View.GONE
        }
    }

    private fun shouldShowOurStory(it: String) = it == "CHARITY"

    private fun shouldShowOrganization(type: String) = type != "SCHOOL" && type != "INDIVIDUAL"
    /**
     * Only these four types let the user pick a category. SCHOOL and any other type hide the row.
     */
    private fun shouldShowCategory(type: String) =
        type == "INDIVIDUAL" || type == "CHARITY" || type == "CHURCH" || type == "MISCELLANEOUS"

    private fun shouldShowSchoolName(type: String) = type == "SCHOOL"
    private fun shouldShowSchoolDistrict(type: String) = type == "SCHOOL"
    private fun shouldShowGroupName(type: String) = type == "SCHOOL"
    private fun shouldShowAddressInfos(type: String) = type != "INDIVIDUAL"
    private fun shouldShowAreaServed(type: String) = type == "CHARITY"
    private fun shouldShowTaxInfos(type: String) = type != "INDIVIDUAL"
    /**
     * Reads the cache rather than the tax field, so a null flag counts as not deductible.
     */
    private fun shouldShowEmployerId() = CreateFundraiserCache.data.taxDeductible == true

    /**
     * Submit needs both a complete cached form and a linked Stripe account. Save draft is enabled
     * in both branches, so only the blank-field watchers ever disable it.
     */
    private fun checkFormComplete() {
        if (isFormCompleted() && CreateFundraiserCache.data.stripeAccount != null) {
            enableButton()
            enableSaveDraftButton()
        } else {
            disableButton()
            enableSaveDraftButton()
        }
    }

    /**
     * setOnClickListener marks a view clickable again. These toggles only hold because the click
     * listeners were attached earlier in addClickedEvent.
     */
    private fun enableButton() {
        btnSubmit.alpha = 1.0f
        btnSubmit.isClickable = true
        btnSubmit.isFocusable = true
    }

    private fun disableButton() {
        btnSubmit.alpha = 0.3f
        btnSubmit.isClickable = false
        btnSubmit.isFocusable = false
    }

    private fun enableSaveDraftButton() {
        btnSaveDraft.alpha = 1.0f
        btnSaveDraft.isClickable = true
        btnSaveDraft.isFocusable = true
    }

    /**
     * Called from the blank-field watchers, which are the only places save draft gets disabled.
     */
    internal fun disableSaveDraftButton() {
        btnSaveDraft.alpha = 0.3f
        btnSaveDraft.isClickable = false
        btnSaveDraft.isFocusable = false
    }

    /**
     * Completeness rules live in the cached data object itself, not in this fragment.
     */
    private fun isFormCompleted(): Boolean = CreateFundraiserCache.data.isCompleted()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 100 is shared by both text editors. Any result code other than 111 or 222 is
        // ignored.
        if (requestCode == 100) {
            when (resultCode) {
                111 -> {
                    val storyInput = data?.getStringExtra("storyInput")

                    viewOurStory.findViewWithTag<TextView>("TextView_Value").text = storyInput
                    CreateFundraiserCache.data.ourStory = storyInput
                    checkFormComplete()
                    listener?.onDataChanged()
                }
                222 -> {
                    val descriptionInput = data?.getStringExtra("descriptionInput")

                    viewDesc.findViewWithTag<TextView>("TextView_Value").text = descriptionInput
                    CreateFundraiserCache.data.description = descriptionInput
                    checkFormComplete()
                    listener?.onDataChanged()
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The calendar's date string is reformatted for display, then parsed back from the
                // label into a Date for the API string. Either !! throws if the extra is missing
                // or the label cannot be parsed.
                val date = data?.getStringExtra("date")!!
                tvStartDate.text = Utils.showDateFromReturnCalendarActivity(date)
                val calDate = Utils.dateFromString(Utils.showDateFromReturnBackUp(tvStartDate.text.toString()))!!
                CreateFundraiserCache.data.startDate = Utils.apiStringFromDate(calDate)
                checkFormComplete()
                listener?.onDataChanged()
            }
        } else if (requestCode == 2) {
            // An end date result either clears the date, via the deselect marker or an empty
            // formatted string, or stores it. Storing shows the clear icon and writes expiredDate.
            // Clearing nulls it and hides the icon.
            if (resultCode == Activity.RESULT_OK) {
                val date = data?.getStringExtra("date")
                val formattedDate: String
                // "31/12/0002" marks a deselected end date
                if (date == "31/12/0002") {
                    tvEndDate.text = ""
                } else {
                    formattedDate = Utils.showDateFromReturnCalendarActivity(date!!) ?: ""
                    tvEndDate.text = formattedDate
                }

                if (tvEndDate.text.isEmpty()) {
                    CreateFundraiserCache.data.expiredDate = null
                    ivClear.visibility = View.GONE
                } else {
                    val dateStr = tvEndDate.text.toString()
                    val stripedDateString = Utils.showDateFromReturnBackUp(dateStr)
                    val calDate = Utils.dateFromString(stripedDateString)!!
                    this.date = calDate
                    CreateFundraiserCache.data.expiredDate = Utils.apiStringFromDate(this.date!!)
                    ivClear.visibility = View.VISIBLE
                }
                checkFormComplete()
                listener?.onDataChanged()
            }
        } else if (requestCode == 999) {
            // Copies the edited static photo list back into the cache. Null photos are dropped
            // before the pager sees them.
            if (resultCode == Activity.RESULT_OK) {
                CreateFundraiserCache.images.clear()
                CreateFundraiserCache.images.addAll(EditImagesActivity.photos)
                fundVpAdapter.setData(CreateFundraiserCache.images.filterNotNull())
                listener?.onDataChanged()
            }
        } else if (requestCode == REQUEST_CODE_STRIPE_CONNECT) {
            // Only a successful result with data is used. The account then comes back through the
            // stripeAccount observer bound in bindViewModel.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val authCode = StripeConnectActivity.extractAuthorizationCode(data)
                activityViewModel.connectStripe(authCode)
            }
        }
    }

    /**
     * Regex.matches requires the whole link to match the pattern, not just a substring. The same
     * holds for the two checks below.
     */
    fun isValidYouTubeLink(link: String): Boolean {
        return Regex(StringLinkPattern.PATTERN_YOUTUBE).matches(link)
    }

    fun isValidFacebookUrl(link: String): Boolean {
        return Regex(StringLinkPattern.PATTERN_FACEBOOK).matches(link)
    }

    fun isValidWebsiteUrl(link: String): Boolean {
        return Regex(StringLinkPattern.PATTERN_WEBSITE).matches(link)
    }

    private fun checkSocialFields(): Boolean {
        // All three links are read before the website field is reset from the cache, so the typed
        // website is what gets validated.
        val youtube = viewYoutube.findViewWithTag<EditText>("EditText").text.toString()
        val facebook = viewFacebook.findViewWithTag<EditText>("EditText").text.toString()
        val website = viewWebsite.findViewWithTag<EditText>("EditText").text.toString()
        viewWebsite.findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.website ?: "")
        var errorStr: String = ""
        var getError: Boolean = false
        // Valid links and empty fields are written to the cache, while an invalid link leaves its
        // cached value unchanged. For example, a bad YouTube link and a bad website give "Youtube
        // URL is invalid\nWebsite URL is invalid" and return false.
        if (youtube.isNotEmpty()) {
            if (!isValidYouTubeLink(youtube)) {
                errorStr += "Youtube URL is invalid" + "\n"
                getError = true
            } else {
                CreateFundraiserCache.data.youtube = listOf(youtube)
            }
        } else {
            CreateFundraiserCache.data.youtube = listOf("")
        }
        if (facebook.isNotEmpty()) {
            if (!isValidFacebookUrl(facebook)) {
                errorStr += "Facebook URL is invalid" + "\n"
                getError = true
            } else {
                CreateFundraiserCache.data.facebook = facebook
            }
        } else {
            CreateFundraiserCache.data.facebook = ""
        }
        if (website.isNotEmpty()) {
            if (!isValidWebsiteUrl(website)) {
                errorStr += "Website URL is invalid"
                getError = true
            } else {
                CreateFundraiserCache.data.website = website
            }
        } else {
            CreateFundraiserCache.data.website = ""
        }
        if (getError) {
            activity?.showSimpleAlert(errorStr)
        } else {
            return true
        }
        return false
    }

    /**
     * Pulls the whole cache into the views. Each text is only set when it differs, because setText
     * fires the field's watcher, which writes back to the cache and notifies the listener again.
     * When the view and cache already match, nothing is re-fired.
     */
    override fun onDataChanged() {
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            viewStartDate.visibility = View.GONE
            viewFacebook.visibility = View.GONE
            viewWebsite.visibility = View.GONE
        } else {
            viewStartDate.visibility = View.VISIBLE
            viewFacebook.visibility = View.VISIBLE
            viewWebsite.visibility = View.VISIBLE
        }

        //title
        if (viewTitle.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.name)
            viewTitle.findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.name ?: "")

        // Type
        if (selectedType != CreateFundraiserCache.data.type) {
            selectedType = CreateFundraiserCache.data.type
        }

        // Category
        if (selectedCategory?.id != CreateFundraiserCache.data.categories
                ?.firstOrNull()) {
            val cachedCategory =
                CreateFundraiserCache.data.categories?.firstOrNull()?.let { shortId ->
                    categories.firstOrNull { it.id == shortId }
                }
            if (cachedCategory != null || CreateFundraiserCache.data.categories.isNullOrEmpty()) {
                selectedCategory = cachedCategory
            }
        }

        if (viewGroupName.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.groupName ?: "")
            viewGroupName.findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.groupName ?: "")

        if (viewSchoolName.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.schoolName ?: "")
            viewSchoolName.findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.schoolName ?: "")

        if (viewSchoolDistrict.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.schoolDistrict ?: "")
            viewSchoolDistrict.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.schoolDistrict ?: "")

        if (viewOrganization.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.organizationName ?: "")
            viewOrganization.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.organizationName ?: "")

        if (viewDesc.findViewWithTag<TextView>("TextView_Value").text.toString() != CreateFundraiserCache.data.description ?: "") {
            viewDesc.findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.description ?: ""
        }

        if (viewOurStory.findViewWithTag<TextView>("TextView_Value").text.toString() != CreateFundraiserCache.data.ourStory ?: "")
            viewOurStory.findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.ourStory ?: ""


        if (CreateFundraiserCache.data.type == "CHARITY")
            viewAreaServed.visibility = View.VISIBLE
        else
            viewAreaServed.visibility = View.GONE

        if (viewAddress.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.address ?: "")
            viewAddress.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.address)

        if (viewCity.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.city ?: "")
            viewCity.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.city)

        if (viewState.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.state ?: "")
            viewState.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.state)

        if (viewAreaServed.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.areaServed ?: "")
            viewAreaServed.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.areaServed)

        // Shows the first cached YouTube link, or an empty string when the list is null or empty.
        val youtubeLink =
            if (CreateFundraiserCache.data.youtube.isNullOrEmpty()) "" else CreateFundraiserCache.data.youtube
                ?.get(0)
        val youtubeText = viewYoutube.findViewWithTag<EditText>("EditText").text.toString()
        if (youtubeText != youtubeLink) viewYoutube.findViewWithTag<EditText>("EditText")
            .setText(if (CreateFundraiserCache.data.youtube.isNullOrEmpty()) "" else CreateFundraiserCache.data.youtube
                ?.get(0))

        if (viewFacebook.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.facebook ?: "")
            viewFacebook.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.facebook)

        if (viewWebsite.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.website ?: "")
            viewWebsite.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.website)

        if (viewZipCode.findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.zipCode ?: "")
            viewZipCode.findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.zipCode)
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            viewStartDate.visibility = View.GONE
            viewFacebook.visibility = View.GONE
            viewWebsite.visibility = View.GONE
        } else {
            viewStartDate.visibility = View.VISIBLE
            viewFacebook.visibility = View.VISIBLE
            viewWebsite.visibility = View.VISIBLE
        }

        // Start dates are stored in API format and shown in the US pattern. The !! calls throw if
        // the stored string cannot be parsed.
        if (!CreateFundraiserCache.data.startDate.isNullOrEmpty()) {
            val sDate = CreateFundraiserCache.data.startDate
            val date = Utils.dateFromApiString(sDate!!)!!
            if (tvStartDate.text.toString() != Utils.convertStringDateWithPatternUS(date)) {
                tvStartDate.text = Utils.convertStringDateWithPatternUS(date)
            }

        }
        if (!CreateFundraiserCache.data.expiredDate.isNullOrEmpty()) {
            val expDate = CreateFundraiserCache.data.expiredDate
            val date = Utils.dateFromApiString(expDate!!)!!
            if (tvEndDate.text.toString() != Utils.convertStringDateWithPatternUS(date)) {
                tvEndDate.text =
                    Utils.convertStringDateWithPatternUS(date)
                ivClear.visibility = View.VISIBLE
            }
        }
        // A null expiredDate always blanks the label and hides the clear icon, even if the branch
        // above did not run.
        if (CreateFundraiserCache.data.expiredDate == null) {
            tvEndDate.text = ""
            ivClear.visibility = View.GONE
        }
        if (CreateFundraiserCache.data.startDate == null) {
            tvStartDate.text = ""
        }
        if (viewDesc.findViewWithTag<TextView>("TextView_Value").text.toString() != CreateFundraiserCache.data.description ?: "") {
            viewDesc.findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.description
        }
        if (viewOurStory.findViewWithTag<TextView>("TextView_Value").text.toString() != CreateFundraiserCache.data.ourStory ?: "")
            viewOurStory.findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.ourStory

        if (viewEmployerId.findViewWithTag<EditText>("EditText")
                .text.toString() != CreateFundraiserCache.data.employerId
        ) viewEmployerId.findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.employerId ?: "")

        // Re-evaluated here because the cached tax flag may have changed since updateViewForType
        // last ran.
        if (this.selectedType != null) {
            viewEmployerId.visibility =
                if (shouldShowTaxInfos(this.selectedType!!) && shouldShowEmployerId()) View.VISIBLE else View.GONE
        }

        // A null cached flag becomes false. For example, cache true with tax false sets tax to
        // true and updates the label through the setter.
        if (this.tax != CreateFundraiserCache.data.taxDeductible) {
            this.tax = CreateFundraiserCache.data.taxDeductible ?: false
        }

        // Compares parsed numbers, so "250.0" typed against a cached 250.0 is left alone. Only a
        // real difference rewrites the field with simpleDouble.
        if (viewGoal.findViewWithTag<EditText>("EditText").text.toString().toDoubleOrNull() != CreateFundraiserCache.data.donationGoal) {
            if (CreateFundraiserCache.data.donationGoal != null) {
                viewGoal.findViewWithTag<EditText>("EditText").setText(Utils.simpleDouble(CreateFundraiserCache.data.donationGoal))
            } else viewGoal.findViewWithTag<EditText>("EditText").setText("")
        }

        // The pager is refreshed on every call, so images dropped from the cache disappear here
        // too.
        fundVpAdapter.setData(CreateFundraiserCache.images.filterNotNull())

        if (CreateFundraiserCache.data.stripeAccount != null) {
            rlStripeAccountNotConnected.visibility = View.GONE
            rlStripeAccountConnected.visibility = View.VISIBLE
            // The bank info label is only compared with the account e-mail, not updated
            CreateFundraiserCache.data.stripeAccount
            viewBankInfo.findViewWithTag<TextView>("TextView_Value").text.toString() == CreateFundraiserCache.data.stripeAccount?.email
        } else {
            rlStripeAccountNotConnected.visibility = View.VISIBLE
            rlStripeAccountConnected.visibility = View.GONE
        }

        checkFormComplete()
    }

    override fun onDestroyView() {
        // Disposes the stream subscriptions before the view goes away, so no emission reaches
        // destroyed views.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the adapter flag. This needs fundVpAdapter to have been created in onViewCreated.
        fundVpAdapter.isFromCreatedFundraisers = false
    }

    companion object {
        const val TAG = "FundraiserReviewFragment"

        fun newInstance(): FundraiserReviewFragment {
            return FundraiserReviewFragment()
        }

        /**
         * Kept distinct from the other request codes used here (1, 2, 100 and 999) so
         * onActivityResult can route the Stripe result.
         */
        private const val REQUEST_CODE_STRIPE_CONNECT = 123
    }
}
