/*
 * Provides the screen for editing an existing fundraiser, with the process-wide
 * CreateFundraiserCache.data request object as the single store between views, view models and
 * child screens. On view creation the companion fundraiser is copied into that request, click and
 * text listeners are wired, and view-model streams are bound. Typing writes field values into the
 * cache through TextWatchers, while onDataChanged pushes the whole cache back into the views.
 * Description, story, dates, images and Stripe connection come back through onActivityResult,
 * keyed by request code. After every change checkFormComplete recomputes which action buttons can
 * be pressed, and the fundraiser's status decides which button rows are shown.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.afollestad.viewpagerdots.DotsIndicator

import io.reactivex.disposables.CompositeDisposable

import java.util.Date
import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringLinkPattern
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.capitalizeWords
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.EventObserver
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.model.StripeKey
import net.fenvidor.c4p.ui.activity.calendar.CalendarActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.DescriptionActivity
import net.fenvidor.c4p.ui.activity.fundraisers.EditImagesActivity
import net.fenvidor.c4p.ui.activity.fundraisers.EditStoryActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.FundViewPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.CreateFundraiserBaseFragment

/**
 * The fragment keeps almost no form state of its own: selectedType, selectedCategory and tax only
 * mirror CreateFundraiserCache.data, and onDataChanged compares them against the cache to decide
 * whether a setter must run again.
 */
class FundraiserEditFragment : CreateFundraiserBaseFragment() {

    /**
     * The companion holds the fundraiser being edited as a static field, so it must be assigned
     * before the fragment's view is created. onDataChanged and the cancel button dereference it
     * with !!, so it has to be non-null whenever they run.
     */
    companion object {
        const val TAG = "FundraiserReviewFragment"
        /**
         * Shared by every instance of the fragment and outlives any one of them; onViewCreated
         * builds the cached request from it, and the status, type and category shown on screen are
         * read from it on every refresh.
         */
        var fundraiser: Fundraiser? = null
        /**
         * Takes no arguments because the fundraiser to edit travels through the companion field
         * instead of a fragment argument bundle.
         */
        fun newInstance(): FundraiserEditFragment {
            return FundraiserEditFragment()
        }
        /**
         * Request code for the Stripe connect screen; onActivityResult matches it to pull the
         * authorization code out of the returned intent.
         */
        private const val REQUEST_CODE_STRIPE_CONNECT = 123

    }

    /**
     * Reached only through the navigateToStripeConnect event that the view model raises after
     * getStripeKey, so the Stripe buttons trigger it indirectly. The result returns under
     * REQUEST_CODE_STRIPE_CONNECT.
     */
    private fun openStripeConnect(stripeKey: StripeKey) {
        // When the fragment is detached there is no activity to build the intent from, so nothing
        // is launched.
        if (activity != null) {
            startActivityForResult(activity?.let { StripeConnectActivity.createIntent(it, stripeKey) },
                REQUEST_CODE_STRIPE_CONNECT)
        }
    }

    /**
     * Holds the parsed end date, assigned only when an end date is chosen in the calendar; it is
     * not cleared when the end date is removed.
     */
    var date: Date? = null

    private fun disableDoneButton() {
    }

    private fun enableDoneButton() {
    }

    /**
     * Assigned in initViewPagerAdapter; editData, the image edit click, the image result branch
     * and onDestroy all read it, and any read before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fundVpAdapter: FundViewPagerAdapter

    /**
     * Compared by id against the first entry of the cached categories list in onDataChanged.
     */
    private var selectedCategory: CategoryData? = null
    /**
     * Set by setSelectedType before anything else in it runs, because updateViewForType and the
     * description dialog read this field rather than the cache.
     */
    private var selectedType: String? = null


    /**
     * Three states: null means no answer yet, which the tax dialog shows as no preselected item;
     * true and false map to the yes and no items.
     */
    private var tax: Boolean? = null

    /**
     * Writes the flag to the cache first, null included, so a null argument clears the cached flag
     * but leaves the yes/no label and the buttons untouched. For true or false it sets the label
     * of the viewTax row, then rechecks the form so isCompleted sees the new flag, and notifies
     * the listener.
     */
    internal fun setTax(value: Boolean?) {
        tax = value
        CreateFundraiserCache.data.taxDeductible = value
        if (value != null) {

            if (value) {
                // The row's value label is found by its "TextView_Value" tag; every row in the
                // layout is read the same way, so a change of tag in the layout breaks these
                // lookups.
                val view = requireView().findViewById<LinearLayout>(R.id.viewTax)
                val textView = view.findViewWithTag<TextView>("TextView_Value")
                textView.text = getString(R.string.yes)
                CreateFundraiserCache.data.taxDeductible = true
                checkFormComplete()
                listener?.onDataChanged()
            } else {
                val view = requireView().findViewById<LinearLayout>(R.id.viewTax)
                val textView = view.findViewWithTag<TextView>("TextView_Value")
                textView.text = getString(R.string.no)
                CreateFundraiserCache.data.taxDeductible = false
                checkFormComplete()
                listener?.onDataChanged()
            }
        }
    }

    /**
     * viewModel() scopes these three view models to this fragment, while sharedViewModel() returns
     * the host activity's CreateFundraiserViewModel, so its stripeAccount, errors and
     * connectStripe are shared with the activity.
     */
    private val mSettingViewModel: FundraiserSettingsViewModel by viewModel()
    private val mViewModel: EditFundraisersViewModel by viewModel()
    /**
     * Used only by the complete button to set the status to COMPLETED; its fundraiser stream
     * finishes the activity once the update emits.
     */
    internal val mViewModelUpdateStatus: FundraiserDetailViewModel by viewModel()
    private val activityViewModel: CreateFundraiserViewModel by sharedViewModel()

    /**
     * Applies a fundraiser type: it starts a category load for that type, shows the type name,
     * sets the submit label, shows the fee, stores the type in the cache, then re-lays the
     * type-specific rows and rechecks the form. A null value skips the label, fee and category
     * load but still clears the cached type, and updateViewForType then hides the type-specific
     * rows.
     */
    private fun setSelectedType(value: String?) {
        this.selectedType = value
        if (value != null) {
            // The loaded categories arrive later through the categories subscription, which
            // replaces the list used by the category dialog.
            mViewModel.getCategories(value)


            val view = requireView().findViewById<LinearLayout>(R.id.viewType)
            val textView = view.findViewWithTag<TextView>("TextView_Value")
            // For example "CHARITY" is lowercased to "charity" with the default locale before
            // capitalizeWords runs on it.
            textView.text = value.lowercase(Locale.getDefault()).capitalizeWords()

            // The start-date row is hidden for INDIVIDUAL in onDataChanged, and the cached start
            // date is cleared here to match.
            if (value == "INDIVIDUAL") {
                CreateFundraiserCache.data.startDate = null
                requireView().findViewById<TextView>(R.id.btnEditSubmit).text =
                    getString(R.string.submit_for_approval)
            } else {
                requireView().findViewById<TextView>(R.id.btnEditSubmit).text =
                    getString(R.string.submit_for_approval)
            }
            // Shows 0.0 when no setting matches the type; the settings subscription shows it
            // again once settings have loaded.
            val valueFee = getValueFromType(CreateFundraiserCache.data.type ?: "")
            val typeFee = requireView().findViewById<LinearLayout>(R.id.viewFee)
            val textViewFee = typeFee.findViewWithTag<TextView>("TextView_Value")
            // The fee is shown as Utils.simpleDouble of the ratio with a percent sign appended.
            textViewFee.text = "${Utils.simpleDouble(valueFee)}%"
        }
        CreateFundraiserCache.data.type = value

        // Runs after the cache and selectedType have both been updated, so visibility follows the
        // new type.
        updateViewForType()
        checkFormComplete()
        listener?.onDataChanged()
    }


    /**
     * A null category empties the label and sets the cached categories to null; otherwise the
     * cache gets a one-element list with the category id, for example listOf("abc") for id "abc".
     */
    internal fun setSelectedCategory(value: CategoryData?) {
        selectedCategory = value
        val category_view = requireView().findViewById<LinearLayout>(R.id.viewCategory)
        val categoryTextView = category_view.findViewWithTag<TextView>("TextView_Value")
        categoryTextView.text = value?.name ?: ""
        checkFormComplete()
        CreateFundraiserCache.data.categories = value?.let { listOf(it.id) }
        listener?.onDataChanged()
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; all view lookups happen from onViewCreated onward, once
        // requireView() can return this view.
        return inflater.inflate(R.layout.fragment_fundraiser_edit, container, false)
    }

    /**
     * The order matters: listeners are wired first, the pager adapter must exist before editData
     * uses it, and the view models are bound before data is requested so that their responses are
     * observed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addClickedEvent()
        initViewPagerAdapter()
        bindViewModel()

        fundraiser?.let {
            // Replaces whatever request the cache held with one built from the fundraiser being
            // edited, so values from any earlier screen are discarded.
            CreateFundraiserCache.data = CreateFundraiserRequest(it)
            // The fetched state comes back through the fundraiserState observer, which copies the
            // tax flag, employer id and Stripe account into the cache and refreshes the form.
            mViewModel.getFundraiserState(it.id)
            // Fills every view from the fresh cache; the setText calls it makes also fire the
            // TextWatchers wired in addClickedEvent, which write the same values back.
            onDataChanged()
        }

        editData()
        mViewModel.preLoadData()
        // Loaded settings arrive through the fundraiserSettings subscription, which fills the fee
        // ratio once a type is selected.
        mSettingViewModel.getSettings()

    }

    /**
     * Shows the images already loaded for the fundraiser detail screen, dropping null entries. The
     * pager keeps every page in memory because its offscreen limit is set to the image count, and
     * the dots appear only for two or more images: three images give a limit of three with dots,
     * one image hides them.
     */
    private fun editData() {
        // Facebook and website rows are hidden for INDIVIDUAL; save draft also nulls those two
        // cached fields for that type.
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            requireView().findViewById<LinearLayout>(R.id.viewFacebook).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewWebsite).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewFacebook).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewWebsite).visibility = View.VISIBLE
        }
        // Set here and reset to false in onDestroy, so the flag stays on for the whole life of
        // this fragment.
        fundVpAdapter.isFromCreatedFundraisers = true

        fundVpAdapter.setDataWithUrl(FundraiserDetailActivity.myFundraiserImages.filterNotNull().toMutableList())
        requireView().findViewById<ViewPager>(R.id.viewPagerEditImage).offscreenPageLimit =
            fundVpAdapter.count
        if (fundVpAdapter.count > 1) {
            requireView().findViewById<DotsIndicator>(R.id.indicator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<DotsIndicator>(R.id.indicator).visibility = View.GONE
        }
        // Re-attached after the data is replaced so the dots are rebuilt against the adapter's new
        // page count.
        requireView().findViewById<DotsIndicator>(R.id.indicator)
            .attachViewPager(requireView().findViewById(R.id.viewPagerEditImage))
    }

    /**
     * Creates the adapter on the host activity and binds it to the pager and the dots; editData
     * then fills it.
     */
    private fun initViewPagerAdapter() {
        fundVpAdapter = FundViewPagerAdapter(requireActivity())
        requireView().findViewById<ViewPager>(R.id.viewPagerEditImage).adapter = fundVpAdapter
        requireView().findViewById<DotsIndicator>(R.id.indicator)
            .attachViewPager(requireView().findViewById(R.id.viewPagerEditImage))
    }

    /**
     * Wires every click and text listener once per view creation. setOnClickListener makes a view
     * clickable, so these listeners are registered before any call that marks the submit and save
     * buttons unclickable.
     */
    @SuppressLint("SetTextI18n")
    private fun addClickedEvent() {
        requireView().findViewById<TextView>(R.id.btnEditSubmit).setOnClickListener {
            // Submission is delegated to editListener from the base fragment; the button only
            // responds while checkFormComplete has left it clickable.
            editListener?.onSubmit()
        }

        // The clear icon starts hidden and is shown only while an end date is displayed, either
        // after a calendar result or when onDataChanged fills the end date.
        requireView().findViewById<TextView>(R.id.ivClear).visibility = View.GONE
        // Clearing removes the end date from both the label and the cached request, then hides the
        // icon again.
        requireView().findViewById<TextView>(R.id.ivClear).setOnClickListener {

            requireView().findViewById<TextView>(R.id.tvEndDate).text = ""
            CreateFundraiserCache.data.expiredDate = null
            requireView().findViewById<TextView>(R.id.ivClear).visibility = View.GONE
        }
        // Hands the current images to EditImagesActivity through its static photos list, which is
        // cleared first so no earlier session leaks in. The edited list is read back from the same
        // static list under request code 999.
        requireView().findViewById<LinearLayout>(R.id.lnEditImage).setOnClickListener {
            val intent = Intent(activity, EditImagesActivity::class.java)
            EditImagesActivity.photos.clear()
            EditImagesActivity.photos.addAll(fundVpAdapter.imagesUrl.map {
                // Any URL containing "http" is treated as remote; every other string is parsed as
                // a local URI as is.
                return@map if (it.contains("http")) {
                    // Remote images carry the id of their cached file as a query parameter
                    val uri = Uri.parse(it).buildUpon()
                        .appendQueryParameter(
                            "id", FileUrlProvider.instance.getCacheUrls()
                                .filter { url -> url.value == it }.keys.firstOrNull()
                        ).build()
                    uri
                } else {
                    Uri.parse(it)
                }
            })
            // A null entry is appended after the images; when the result comes back, nulls are
            // removed with filterNotNull before the pager shows the list.
            EditImagesActivity.photos.addAll(listOf(null))
            startActivityForResult(intent, 999)
        }

        // Opens the description editor with the current text. For CHARITY the title and subtitle
        // speak of a mission statement instead of a description, and the edited text returns under
        // request 100 with result code 222 in the descriptionInput extra.
        val viewDesc = requireView().findViewById<LinearLayout>(R.id.viewDesc)
        val viewDescTextView = viewDesc.findViewWithTag<TextView>("TextView_Value")
        viewDescTextView.setOnClickListener {
            val intent = Intent(activity, DescriptionActivity::class.java)
            val viewDesc = requireView().findViewById<LinearLayout>(R.id.viewDesc)
            val viewDescTextView = viewDesc.findViewWithTag<TextView>("TextView_Value") as TextView

            intent.putExtra("description", viewDescTextView.text)
            intent.putExtra(
                "title",
                if (selectedType == "CHARITY") getString(R.string.edit_mission_statement) else getString(
                    R.string.edit_desc
                )
            )
            intent.putExtra(
                "subtitle",
                if (selectedType == "CHARITY") getString(R.string.mission_statement) else getString(
                    R.string.description_title
                )
            )
            startActivityForResult(intent, 100)
        }

        // Shares request code 100 with the description editor; onActivityResult tells the two
        // apart by result code, 111 carrying the storyInput extra.
        requireView().findViewById<LinearLayout>(R.id.viewOurStory).setOnClickListener {
            val intent = Intent(activity, EditStoryActivity::class.java)
            val viewDesc = requireView().findViewById<LinearLayout>(R.id.viewOurStory)
            val viewDescTextView = viewDesc.findViewWithTag<TextView>("TextView_Value") as TextView
            intent.putExtra("ourStory", viewDescTextView.text)
            startActivityForResult(intent, 100)
        }

        // Social links are validated before saving; if any is invalid an alert is shown and no
        // draft is saved.
        requireView().findViewById<TextView>(R.id.btnEditSaveDraft).setOnClickListener {
            if (checkSocialFields()) {

                // checkSocialFields may have just stored facebook and website, so for INDIVIDUAL
                // they are nulled afterwards to keep them out of the draft.
                if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
                    CreateFundraiserCache.data.facebook = null
                    CreateFundraiserCache.data.website = null
                }
                editListener?.onSaveDraft()
            }
        }
        // Item 0 is yes and item 1 is no; with tax false the dialog opens with item 1 checked, and
        // with tax null nothing is checked. After a choice, the employer id row is recomputed
        // because shouldShowEmployerId reads the flag that setTax just cached.
        requireView().findViewById<LinearLayout>(R.id.viewTax).findViewWithTag<View>("ViewClick")
            .setOnClickListener {
                val options = arrayOf(getString(R.string.yes), getString(R.string.no))
                val checkedItem = when (tax) {
                    true -> 0
                    false -> 1
                    else -> -1
                }
                AlertDialog.Builder(requireContext())
                    .setSingleChoiceItems(options, checkedItem) { dialog, which ->
                        setTax(which == 0)
                        selectedType?.let {
                            requireView().findViewById<LinearLayout>(R.id.viewEmployerId).visibility =
                                if (shouldShowTaxInfos(it) && shouldShowEmployerId()) View.VISIBLE else View.GONE
                        }
                        dialog.dismiss()
                    }
                    .show()
            }
        requireView().findViewById<LinearLayout>(R.id.viewCategory)
            .findViewWithTag<View>("ViewClick")
            .setOnClickListener {
                // Categories without a name appear as blank entries; checkedItem is -1 when the
                // selected id is not in the loaded list, so nothing is preselected, and an empty
                // list opens an empty dialog.
                val names = categories.map { it.name ?: "" }.toTypedArray()
                val checkedItem = categories.indexOfFirst { it.id == selectedCategory?.id }
                AlertDialog.Builder(requireContext())
                    .setSingleChoiceItems(names, checkedItem) { dialog, which ->
                        setSelectedCategory(categories[which])
                        dialog.dismiss()
                    }
                    .show()
            }
        requireView().findViewById<LinearLayout>(R.id.viewStartDate)
            .findViewWithTag<View>("ViewClick").setOnClickListener {
                val intent = Intent(activity, CalendarActivity::class.java)
                // The displayed dates are turned back with Utils.showDateFromReturnBackUp before
                // being handed to the calendar, which answers under request code 1.
                val startDate = requireView().findViewById<TextView>(R.id.tvStartDate).text.toString()
                val endDate = requireView().findViewById<TextView>(R.id.tvEndDate).text.toString()
                intent.putExtra("date", Utils.showDateFromReturnBackUp(startDate))
                intent.putExtra("endDate", Utils.showDateFromReturnBackUp(endDate))
                startActivityForResult(intent, 1)
            }

        // The end-date calendar is allowed to deselect and answers under request code 2. It only
        // gets the start date as a startDate extra when the type is not INDIVIDUAL, matching the
        // start-date row that onDataChanged hides for that type.
        requireView().findViewById<LinearLayout>(R.id.viewEndDate)
            .findViewWithTag<View>("ViewClick").setOnClickListener {
                val intent = Intent(activity, CalendarActivity::class.java)
                val startDate = requireView().findViewById<TextView>(R.id.tvStartDate).text.toString()
                val endDate = requireView().findViewById<TextView>(R.id.tvEndDate).text.toString()
                if (CreateFundraiserCache.data.type != "INDIVIDUAL") {
                    intent.putExtra("startDate", Utils.showDateFromReturnBackUp(startDate))
                }
                intent.putExtra("deselect", true)
                // Open the calendar on the later of the two dates
                intent.putExtra(
                    "date",
                    if ((Utils.dateFromString(Utils.showDateFromReturnBackUp(endDate)) ?: Date()) > (Utils.dateFromString(Utils.showDateFromReturnBackUp(startDate))
                            ?: Date())) Utils.showDateFromReturnBackUp(endDate) else Utils.showDateFromReturnBackUp(startDate))
                startActivityForResult(intent, 2)
            }


        // A blank title never clears the cached name: the last non-blank title stays in the cache
        // while the submit and save buttons are disabled.
        requireView().findViewById<LinearLayout>(R.id.viewTitle)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {

                @SuppressLint("SetTextI18n")
                override fun afterTextChanged(fundraiserTitle: Editable?) {
                    if (!fundraiserTitle.isNullOrBlank()) {
                        CreateFundraiserCache.data.name = fundraiserTitle.toString()
                        checkFormComplete()
                        listener?.onDataChanged()
                    } else {
                        disableSubmitButton()
                        disableSaveDraftButton()
                        disableDoneButton()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            })
        // Stores every edit, an empty string included, and rechecks the form on each keystroke.
        requireView().findViewById<LinearLayout>(R.id.viewOrganization)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {


                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    CreateFundraiserCache.data.organizationName = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()


                }

                override fun afterTextChanged(s: Editable?) {}

            })

        // Like the title, a blank group name disables the buttons but keeps the last non-blank
        // value in the cache.
        requireView().findViewById<LinearLayout>(R.id.viewGroupName)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!s.isNullOrBlank()) {
                        CreateFundraiserCache.data.groupName = s.toString()
                        checkFormComplete()
                        listener?.onDataChanged()
                    } else {
                        disableSubmitButton()
                        disableSaveDraftButton()
                        disableDoneButton()
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
        // The YouTube, Facebook and website watchers do nothing; those fields reach the cache only
        // when save draft runs checkSocialFields.
        requireView().findViewById<LinearLayout>(R.id.viewYoutube)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {}
            })
        requireView().findViewById<LinearLayout>(R.id.viewFacebook)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {}
            })

        requireView().findViewById<LinearLayout>(R.id.viewWebsite)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {}
            })

        // School name follows the same blank rule as the title: blank input leaves the cached
        // value as it was.
        requireView().findViewById<LinearLayout>(R.id.viewSchoolName)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!s.isNullOrBlank()) {
                        CreateFundraiserCache.data.schoolName = s.toString()
                        checkFormComplete()
                        listener?.onDataChanged()
                    } else {
                        disableSubmitButton()
                        disableSaveDraftButton()
                        disableDoneButton()
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        // School district follows the same blank rule as the title and group name.
        requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {


                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!s.isNullOrBlank()) {
                        CreateFundraiserCache.data.schoolDistrict = s.toString()
                        checkFormComplete()
                        listener?.onDataChanged()
                    } else {
                        disableSubmitButton()
                        disableSaveDraftButton()
                        disableDoneButton()
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
        // Address, area served, city, state and zip code store raw text, empty included, on every
        // change.
        requireView().findViewById<LinearLayout>(R.id.viewAddress)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.address = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })
        requireView().findViewById<LinearLayout>(R.id.viewAreaServed)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.areaServed = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })
        requireView().findViewById<LinearLayout>(R.id.viewCity)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.city = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })
        requireView().findViewById<LinearLayout>(R.id.viewState)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.state = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })
        requireView().findViewById<LinearLayout>(R.id.viewZipCode)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.zipCode = s.toString()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })

        // A blank employer id disables save draft and submit but keeps the previous id in the
        // cache.
        requireView().findViewById<LinearLayout>(R.id.viewEmployerId)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }


                @SuppressLint("SetTextI18n")
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (!s.isNullOrBlank()) {
                        CreateFundraiserCache.data.employerId = s?.toString()
                        checkFormComplete()
                        listener?.onDataChanged()
                    } else {
                        disableSaveDraftButton()
                        disableSubmitButton()
                        disableDoneButton()
                    }
                }

                override fun afterTextChanged(s: Editable?) {}

            })
        // Non-numeric text becomes null: "12.5" stores 12.5, while "" or "abc" store null.
        requireView().findViewById<LinearLayout>(R.id.viewGoal)
            .findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.donationGoal = s.toString().toDoubleOrNull()
                    checkFormComplete()
                    listener?.onDataChanged()

                }

                override fun afterTextChanged(s: Editable?) {}

            })

        // The bank info label is set by onDataChanged from the Stripe account, so this watcher
        // rechecks the form whenever the connected account shown there changes.
        requireView().findViewById<LinearLayout>(R.id.viewBankInfo)
            .findViewWithTag<TextView>("TextView_Value").addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit



                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    checkFormComplete()
                    listener?.onDataChanged()
                }

                override fun afterTextChanged(s: Editable?) {}

            })
        // For a LIVE fundraiser this button is labelled SAVE in onDataChanged and saves a draft;
        // for any other status it closes the host activity.
        requireView().findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            if (fundraiser!!.status == "LIVE") {
                editListener?.onSaveDraft()
            } else {
                activity?.finish()
            }
        }
        // Asks the server to mark the fundraiser COMPLETED; the activity finishes when
        // mViewModelUpdateStatus.fundraiser emits.
        requireView().findViewById<TextView>(R.id.btnComplete).setOnClickListener {
            fundraiser?.let {
                mViewModelUpdateStatus.updateStatus(it.id, "COMPLETED")
            }
        }

        // Only the signed-in profile whose id equals the fundraiser manager's id may connect
        // Stripe; otherwise, or when either is missing, an error dialog appears. On success the
        // connected row is hidden and getStripeKey starts the chain that ends in
        // openStripeConnect.
        requireView().findViewById<ImageButton>(R.id.btnStripeConnect).setOnClickListener {
            if (GlobalStorage.profile != null && fundraiser != null) {
                if (fundraiser?.manager != null && GlobalStorage.profile!!.id == fundraiser!!.manager!!.id) {

                    requireView().findViewById<RelativeLayout>(R.id.rlStripeAccountConnectedInEdit).visibility = View.GONE
                    mViewModel.getStripeKey()
                } else {
                    DialogUtil.showDialogError(
                        requireActivity(),
                        requireContext().getString(R.string.fundraisers_message_not_owner_edit_fundraiser)
                    )
                }
            } else {
                DialogUtil.showDialogError(
                    requireActivity(),
                    requireContext().getString(R.string.fundraisers_message_not_owner_edit_fundraiser)
                )
            }
        }
        // Same ownership check as the connect button, but the connected row stays visible while
        // the new account is fetched.
        requireView().findViewById<ImageButton>(R.id.changeStripeAccountButton).setOnClickListener {
            if (GlobalStorage.profile != null && fundraiser != null) {
                if (fundraiser?.manager != null && GlobalStorage.profile!!.id == fundraiser!!.manager!!.id) {
                    mViewModel.getStripeKey()
                } else {
                    DialogUtil.showDialogError(
                        requireActivity(),
                        requireContext().getString(R.string.fundraisers_message_not_owner_edit_fundraiser)
                    )
                }
            } else {
                DialogUtil.showDialogError(
                    requireActivity(),
                    requireContext().getString(R.string.fundraisers_message_not_owner_edit_fundraiser)
                )
            }

        }

    }

    /**
     * Finds the ratio setting for a type by stripping the name prefix and turning underscores into
     * spaces: a setting named DONATION_SPLIT_RATIO_CHARITY matches the type "CHARITY". It returns
     * 0.0 when no setting matches or the match has no value, and because underscores become
     * spaces, a type containing an underscore never matches.
     */
    private fun getValueFromType(type: String): Double {
        // Settings are named DONATION_SPLIT_RATIO_<TYPE> with underscores in place of spaces
        val setting = fundraiserSettings.firstOrNull {
            (it.name ?: "").replace("DONATION_SPLIT_RATIO_", "").replace("_", " ") == type
        } ?: return 0.0
        return setting.value?.toDouble() ?: 0.0
    }

    /**
     * LiveData observers here use the fragment as owner, except the Stripe navigation event, which
     * uses the view lifecycle; the Rx subscriptions go into disposeBag, which onDestroyView
     * clears.
     */
    private fun bindViewModel() {
        mViewModel.error.observe(this, Observer { })
        mViewModel.errorResId.observe(this, Observer { })
        mViewModel.loading.observe(this, Observer {
            // The host must be a BaseActivity, or this cast throws ClassCastException when loading
            // changes.
            if (it) {
                (activity as BaseActivity).showLoading()
            } else {
                (activity as BaseActivity).hideLoading()
            }
        })

        // Errors from the shared activity view model, as a string resource or as a throwable's
        // message, are shown as a simple alert on the host activity.
        activityViewModel.errorResId.observe(this, Observer { resId ->
            activity?.apply {
                this.showSimpleAlert(getString(resId))
            }
        })

        activityViewModel.error.observe(this, Observer { throwable ->
            activity?.apply {
                this.showSimpleAlert(throwable.localizedMessage)
            }
        })
        // Server state overwrites the cached tax flag, employer id and Stripe account, then the
        // whole form is refreshed from the cache.
        mViewModel.fundraiserState.observe(this, Observer {
            CreateFundraiserCache.data.taxDeductible = it.taxDeductible
            CreateFundraiserCache.data.employerId = it.employerIdentifierNumber
            CreateFundraiserCache.data.stripeAccount = it.stripeAccount
            onDataChanged()
        })
        // Receives the account after a successful Stripe connection and stores it, which is what
        // lets checkFormComplete enable submit. A null email turns into the string "null", which
        // is not empty, so the else branch shows the fallback text; only an empty email shows the
        // stripe_id instead.
        activityViewModel.stripeAccount.observe(this, Observer { users ->
            requireView().findViewById<LinearLayout>(R.id.rlStripeAccountNotConnectedInEdit).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlStripeAccountConnectedInEdit).visibility = View.VISIBLE
            if (users.email.toString().isEmpty()) {
                requireView().findViewById<TextView>(R.id.stripeEmail).text = users?.stripe_id
            } else {
                requireView().findViewById<TextView>(R.id.stripeEmail).text = users?.email
                    ?: "Stripe connection not connected"
            }
            CreateFundraiserCache.data.stripeAccount = users
            checkFormComplete()
        })
        // Both the types and categories streams replace their list in full on each emission.
        disposeBag.add(mViewModel.fundraiserTypes.subscribe {
            fundraisersTypes.clear()
            fundraisersTypes.addAll(it)

        })
        disposeBag.add(mViewModel.categories.subscribe {
            categories.clear()
            categories.addAll(it)

        })
        // Settings are appended without clearing, so repeated emissions add duplicates and
        // getValueFromType uses the earliest matching entry.
        disposeBag.add(mSettingViewModel.fundraiserSettings.subscribe {
            fundraiserSettings.addAll(it)
            // The fee is refreshed only when a type is already selected, since setSelectedType may
            // have run before the settings arrived.
            if (selectedType != null) requireView().findViewById<LinearLayout>(R.id.viewFee)
                .findViewWithTag<TextView>("TextView_Value").text =
                "${Utils.simpleDouble(getValueFromType(CreateFundraiserCache.data.type ?: ""))}%"
        })


        disposeBag.add(mViewModelUpdateStatus.fundraiser.subscribe {
            activity?.finish()
        })

        // Observed with the view lifecycle so the Stripe screen is opened only while the view
        // exists; the event wrapper passes the StripeKey to openStripeConnect.
        mViewModel.navigateToStripeConnect.observe(
            viewLifecycleOwner,
            EventObserver { openStripeConnect(it) }
        )

    }

    private val fundraisersTypes = mutableListOf<String>()
    /**
     * Filled by the categories subscription and read by the category dialog and by the category
     * lookup in onDataChanged.
     */
    internal val categories = mutableListOf<CategoryData>()

    private val fundraiserSettings = mutableListOf<Setting>()


    /**
     * Shows or hides type-specific rows. For SCHOOL, school name, district, group name, address,
     * city, state, zip and tax are shown, while organization, category, area served and story are
     * hidden. For INDIVIDUAL, category is the only one of these rows shown. With no type, the
     * listed rows are hidden but the tax, employer id, story and description title are left as
     * they were.
     */
    private fun updateViewForType() {
        selectedType?.let {
            requireView().findViewById<LinearLayout>(R.id.viewOrganization).visibility = if (shouldShowOrganization(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewCategory).visibility =
                if (shouldShowCategory(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).visibility = if (shouldShowSchoolDistrict(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewGroupName).visibility =
                if (shouldShowGroupName(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewSchoolName).visibility =
                if (shouldShowSchoolName(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewAddress).visibility =
                if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewCity).visibility =
                if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewState).visibility =
                if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewZipCode).visibility =
                if (shouldShowAddressInfos(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility =
                if (shouldShowAddressInfos(it)) if (shouldShowAreaServed(it)) View.VISIBLE else View.GONE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewTax).visibility =
                if (shouldShowTaxInfos(it)) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewEmployerId).visibility =
                if (shouldShowTaxInfos(it) && shouldShowEmployerId()) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.viewOurStory).visibility =
                if (shouldShowOurStory(it)) View.VISIBLE else View.GONE

            // The description row's title switches to mission statement for CHARITY and to the
            // plain description title for every other type.
            if (selectedType == "CHARITY") {
                requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Title").text = getString(R.string.mission_statement)
            } else {
                requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Title").text = getString(R.string.description_title)
            }
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.viewOrganization).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewCategory).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewGroupName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewSchoolName).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewAddress).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewCity).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewState).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewZipCode).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility = View.GONE
        }

    }

    private fun shouldShowOurStory(type: String): Boolean =
        when (type) {
            "CHARITY" -> true
            else -> false
        }

    /**
     * Any type not listed, such as CHURCH or CHARITY, shows the organization row.
     */
    private fun shouldShowOrganization(type: String): Boolean =
        when (type) {
            "SCHOOL", "INDIVIDUAL" -> false
            else -> true
        }

    /**
     * Types outside this list, SCHOOL among them, get no category row and so no category dialog.
     */
    private fun shouldShowCategory(type: String): Boolean =
        when (type) {
            "INDIVIDUAL", "CHARITY", "CHURCH", "MISCELLANEOUS" -> true
            else -> false
        }

    private fun shouldShowSchoolName(type: String): Boolean =
        when (type) {
            "SCHOOL" -> true
            else -> false
        }

    private fun shouldShowSchoolDistrict(type: String): Boolean =
        when (type) {
            "SCHOOL" -> true
            else -> false
        }

    private fun shouldShowGroupName(type: String): Boolean =
        when (type) {
            "SCHOOL" -> true
            else -> false
        }

    /**
     * Only INDIVIDUAL hides the address rows; any other string, unknown types included, shows
     * them.
     */
    private fun shouldShowAddressInfos(type: String): Boolean =
        when (type) {
            "INDIVIDUAL" -> false
            else -> true
        }

    private fun shouldShowAreaServed(type: String): Boolean =
        when (type) {
            "CHARITY" -> true
            else -> false
        }

    /**
     * Decides the tax row, and together with shouldShowEmployerId also the employer id row.
     */
    internal fun shouldShowTaxInfos(type: String): Boolean =
        when (type) {
            "INDIVIDUAL" -> false
            else -> true
        }

    /**
     * A null flag counts as not deductible, so the employer id row stays hidden until yes is
     * picked.
     */
    internal fun shouldShowEmployerId(): Boolean {
        return CreateFundraiserCache.data.taxDeductible == true
    }

    /**
     * If the form is incomplete, submit and save draft are both disabled. If it is complete but no
     * Stripe account is set, save draft is enabled and submit stays disabled; if it is complete
     * and an account is set, both are enabled.
     */
    private fun checkFormComplete() {
        if (isFormCompleted()) {
            if(CreateFundraiserCache.data.stripeAccount != null){
                enableSubmitButton()
                enableSaveDraftButton()
                enableDoneButton()
            }
            else {
                disableSubmitButton()
            }
            enableSaveDraftButton()
            enableDoneButton()
        } else {
            disableSubmitButton()
            disableSaveDraftButton()
            disableDoneButton()
        }
    }




    /**
     * Full opacity plus clickable and focusable; touch clicks reach the listener again.
     */
    private fun enableSubmitButton() {
        requireView().findViewById<TextView>(R.id.btnEditSubmit).apply {
            alpha = 1f
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * A dimmed, unclickable button ignores touch clicks even though its listener is still set.
     */
    private fun disableSubmitButton() {
        requireView().findViewById<TextView>(R.id.btnEditSubmit).apply {
            alpha = 0.3f
            isClickable = false
            isFocusable = false
        }
    }

    private fun enableSaveDraftButton() {
        requireView().findViewById<TextView>(R.id.btnEditSaveDraft).apply {
            alpha = 1f
            isClickable = true
            isFocusable = true
        }
    }

    /**
     * Internal so other code in the module can lock the save draft button too.
     */
    internal fun disableSaveDraftButton() {
        requireView().findViewById<TextView>(R.id.btnEditSaveDraft).apply {
            alpha = 0.3f
            isClickable = false
            isFocusable = false
        }
    }


    /**
     * Completeness is decided entirely by the cached request's isCompleted.
     */
    private fun isFormCompleted(): Boolean {
        return CreateFundraiserCache.data.isCompleted()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each request code identifies which child screen is answering; the description and story
        // editors share 100 and differ by result code.
        when (requestCode) {
            100 -> when (resultCode) {
                111 -> {
                    val story = data?.getStringExtra("storyInput")
                    val viewDesc = requireView().findViewById<LinearLayout>(R.id.viewOurStory)
                    val viewDescTextView = viewDesc.findViewWithTag<TextView>("TextView_Value") as TextView
                    viewDescTextView.text = story
                    CreateFundraiserCache.data.ourStory = story
                    checkFormComplete()
                    listener?.onDataChanged()
                }
                222 -> {
                    val description = data?.getStringExtra("descriptionInput")

                    val viewDesc = requireView().findViewById<LinearLayout>(R.id.viewDesc)
                    val viewDescTextView = viewDesc.findViewWithTag<TextView>("TextView_Value") as TextView
                    viewDescTextView.text = description
                    CreateFundraiserCache.data.description = description
                    checkFormComplete()
                    listener?.onDataChanged()
                }
            }
            1 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    val selectedDate = data?.getStringExtra("date")
                    val viewDesc = requireView().findViewById<TextView>(R.id.tvStartDate)
                    // A RESULT_OK from the start-date calendar must carry a date extra, and the
                    // displayed label must parse back into a date, because both are forced with
                    // !!; the cache gets the API form of that date.
                    viewDesc.text = Utils.showDateFromReturnCalendarActivity(selectedDate!!)
                    CreateFundraiserCache.data.startDate =
                        Utils.apiStringFromDate(
                            Utils.dateFromString(
                                Utils.showDateFromReturnBackUp(viewDesc.text.toString())
                            )!!
                        )
                    checkFormComplete()
                    listener?.onDataChanged()
                }
            }
            2 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    val selectedDate = data?.getStringExtra("date")
                    // The calendar returns this placeholder date when the end date is deselected
                    if (selectedDate == "31/12/0002") {
                        requireView().findViewById<TextView>(R.id.tvEndDate).text = ""
                    } else {
                        val viewDesc = requireView().findViewById<TextView>(R.id.tvEndDate)
                        viewDesc.text = Utils.showDateFromReturnCalendarActivity(selectedDate!!) ?: ""
                    }

                    // An empty end-date label, from a deselect or an unreadable date, clears the
                    // cached end date and hides the clear icon.
                    if (requireView().findViewById<TextView>(R.id.tvEndDate).text.isEmpty()) {
                        CreateFundraiserCache.data.expiredDate = null
                        requireView().findViewById<TextView>(R.id.ivClear).visibility = View.GONE
                    } else {
                        val viewDesc = requireView().findViewById<TextView>(R.id.tvEndDate)
                        date = Utils.dateFromString(
                            Utils.showDateFromReturnBackUp(
                                viewDesc.text.toString()
                            )
                        )
                        // The end date goes into the cache in API format, from the parsed label
                        // text rather than the raw extra.
                        CreateFundraiserCache.data.expiredDate =
                            Utils.apiStringFromDate(date!!)
                        requireView().findViewById<TextView>(R.id.ivClear).visibility = View.VISIBLE
                    }
                    checkFormComplete()
                    listener?.onDataChanged()
                }
            }
            999 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // The cached image list keeps the edited list as returned, nulls included;
                    // only the pager copy drops them and converts each URI to a string.
                    CreateFundraiserCache.images.clear()
                    CreateFundraiserCache.images.addAll(EditImagesActivity.photos)
                    fundVpAdapter.setDataWithUrl(CreateFundraiserCache.images.filterNotNull()
                        .map { it.toString() }.toMutableList())
                    requireView().findViewById<ViewPager>(R.id.viewPagerEditImage).offscreenPageLimit =
                        fundVpAdapter.count
                    if (fundVpAdapter.count > 1) {
                        requireView().findViewById<DotsIndicator>(R.id.indicator).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<DotsIndicator>(R.id.indicator).visibility = View.GONE
                    }
                    requireView().findViewById<DotsIndicator>(R.id.indicator)
                        .attachViewPager(requireView().findViewById(R.id.viewPagerEditImage))
                    // Only the listener is notified here; the buttons are not rechecked after an
                    // image change.
                    listener?.onDataChanged()
                }
            }

            REQUEST_CODE_STRIPE_CONNECT -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The authorization code goes to the shared activity view model; the connected
                    // account comes back through the stripeAccount observer in bindViewModel.
                    val code = StripeConnectActivity.extractAuthorizationCode(data)
                    activityViewModel.connectStripe(code)
                }
            }

        }
    }

    fun isValidYouTubeLink(link: String): Boolean {
        // Kotlin's Regex.matches requires the whole string to match the pattern, not just a part
        // of it.
        val re = Regex(StringLinkPattern.PATTERN_YOUTUBE)
        return re.matches(link)
    }

    fun isValidFacebookUrl(link: String): Boolean {
        val re = Regex(StringLinkPattern.PATTERN_FACEBOOK)
        return re.matches(link)
    }

    fun isValidWebsiteUrl(link: String): Boolean {
        val re = Regex(StringLinkPattern.PATTERN_WEBSITE)
        return re.matches(link)
    }

    /**
     * Reads the three social fields, even when the Facebook and website rows are hidden. Empty
     * fields are stored as "" (YouTube as a one-item list of ""), valid links are stored as typed,
     * and invalid ones leave the cache as it was. An invalid YouTube link and an invalid website
     * give the alert text "Youtube URL is invalid\nWebsite URL is invalid" and a false result.
     */
    private fun checkSocialFields(): Boolean {
        val youtube = requireView().findViewById<LinearLayout>(R.id.viewYoutube).findViewWithTag<EditText>("EditText").text.toString()
        val facebook = requireView().findViewById<LinearLayout>(R.id.viewFacebook).findViewWithTag<EditText>("EditText").text.toString()
        val website = requireView().findViewById<LinearLayout>(R.id.viewWebsite).findViewWithTag<EditText>("EditText").text.toString()
        var mess = ""

        var isError = false
        // The website field is rewritten with the value already read into website, which is the
        // one that gets validated below.
        requireView().findViewById<LinearLayout>(R.id.viewWebsite).findViewWithTag<EditText>("EditText").setText(website)
        if (youtube.isNotEmpty()) {
            if (!isValidYouTubeLink(youtube)) {
                mess += "Youtube URL is invalid\n"
                isError = true
            } else {
                CreateFundraiserCache.data.youtube = listOf(youtube)
            }
        } else {
            CreateFundraiserCache.data.youtube = listOf("")
        }
        if (facebook.isNotEmpty()) {
            if (!isValidFacebookUrl(facebook)) {
                mess += "Facebook URL is invalid\n"
                isError = true
            } else {
                CreateFundraiserCache.data.facebook = facebook
            }
        } else {
            CreateFundraiserCache.data.facebook = ""
        }

        if (website.isNotEmpty()) {
            if (!isValidWebsiteUrl(website)) {
                mess += "Website URL is invalid"
                isError = true
            } else {
                CreateFundraiserCache.data.website = website
            }
        } else {
            CreateFundraiserCache.data.website = ""
        }
        if (isError) {
            activity?.showSimpleAlert(mess)
            return false
        }
        return true
    }

    /**
     * Pushes the whole cached request back into the views, then resyncs type and category, lays
     * out the status-specific buttons and the Stripe rows, and ends by rechecking the form. Most
     * text fields are set only when they differ from the cache, since each setText fires that
     * field's TextWatcher.
     */
    override fun onDataChanged() {
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            requireView().findViewById<LinearLayout>(R.id.viewFacebook).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.viewWebsite).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewFacebook).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewWebsite).visibility = View.VISIBLE
        }


        if (requireView().findViewById<LinearLayout>(R.id.viewTitle).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.name) {
            requireView().findViewById<LinearLayout>(R.id.viewTitle).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.name ?: "")
        }

        // YouTube, Facebook and website are set on every refresh, with no comparison first, from
        // the first YouTube entry or an empty string.
        requireView().findViewById<LinearLayout>(R.id.viewYoutube).findViewWithTag<EditText>("EditText").setText(
            if (CreateFundraiserCache.data.youtube != null && CreateFundraiserCache.data.youtube!!.isNotEmpty())
                CreateFundraiserCache.data.youtube?.first() ?: ""
            else ""
        )

        requireView().findViewById<LinearLayout>(R.id.viewFacebook).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.facebook ?: "")

        requireView().findViewById<LinearLayout>(R.id.viewWebsite).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.website ?: "")


        // While a fundraiser is being edited, the type is applied again below from the fundraiser
        // itself and the type row is disabled, so the type cannot be changed here.
        if (this.selectedType != CreateFundraiserCache.data.type) {
            this.setSelectedType(CreateFundraiserCache.data.type)
        }

        // When the categories for the type have not loaded yet, the id lookup finds nothing and
        // the selection is cleared, even though the cache held an id.
        if (selectedCategory?.id != CreateFundraiserCache.data.categories?.firstOrNull()) {
            val cateId = CreateFundraiserCache.data.categories?.firstOrNull()
            if (cateId != null) {
                setSelectedCategory(categories.firstOrNull { it.id == cateId })
            } else {
                setSelectedCategory(null)
            }
        }
        fundraiser?.let {
            this.setSelectedType(it.type)
            requireView().findViewById<LinearLayout>(R.id.viewType).isEnabled = false
        }
        // For a fundraiser with categories, the label is set to the first category's name and the
        // cache to a list holding that category's id; with none, the selection is cleared.
        if ((fundraiser?.categories ?: emptyList()).isNotEmpty()) {
            setSelectedCategory(
                CategoryData(
                    fundraiser!!.categories?.first()?.id ?: "",
                    fundraiser!!.name,
                    "FUNDRAISER",
                    fundraiser!!.enabled,
                    fundraiser!!.type,
                    null
                )
            )

            val category_view = requireView().findViewById<LinearLayout>(R.id.viewCategory)
            val categoryTextView = category_view.findViewWithTag<TextView>("TextView_Value")
            categoryTextView.text = fundraiser!!.categories?.firstOrNull()?.name
            CreateFundraiserCache.data.categories = listOf(selectedCategory!!.id)

        } else {
            this.setSelectedCategory(null)
        }
        // The cached YouTube list is reset from the fundraiser on every refresh; without a
        // fundraiser it becomes null.
        CreateFundraiserCache.data.youtube = fundraiser?.youtube

        if (requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.groupName
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewGroupName).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.groupName ?: "")
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.schoolName
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewSchoolName).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.schoolName ?: "")
        }

        if (requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.schoolDistrict
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewSchoolDistrict).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.schoolDistrict ?: "")
        }

        if (requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.organizationName
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewOrganization).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.organizationName ?: "")
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Value").text.toString() != (CreateFundraiserCache.data.description
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.description ?: ""
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewOurStory).findViewWithTag<TextView>("TextView_Value").text.toString() != (CreateFundraiserCache.data.ourStory
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewOurStory).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.ourStory ?: ""
        }
        // Area served is shown for CHARITY only, the same outcome updateViewForType gives.
        if (CreateFundraiserCache.data.type == "CHARITY") {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility = View.GONE
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.address
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.address ?: "")
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.city
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.city ?: "")
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.state
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.state ?: "")
        }


        if (requireView().findViewById<LinearLayout>(R.id.viewAreaServed).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.areaServed
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.areaServed ?: "")
        }

        if (requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").text.toString() != (CreateFundraiserCache.data.zipCode
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.zipCode ?: "")
        }
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            requireView().findViewById<LinearLayout>(R.id.viewStartDate).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewStartDate).visibility = View.VISIBLE
        }
        // Stored dates are API strings converted to the US display pattern; a string that fails to
        // parse throws, because of the !!.
        CreateFundraiserCache.data.startDate?.let {
            if (it.isNotEmpty()) {
                if (requireView().findViewById<TextView>(R.id.tvStartDate).text.toString() != Utils.convertStringDateWithPatternUS(
                        Utils.dateFromApiString(it)!!
                    )
                ) {
                    requireView().findViewById<TextView>(R.id.tvStartDate).text =
                        Utils.convertStringDateWithPatternUS(
                            Utils.dateFromApiString(it)!!
                        )
                }
            }
        }
        CreateFundraiserCache.data.expiredDate?.let {
            if (it.isNotEmpty()) {
                if (requireView().findViewById<TextView>(R.id.tvEndDate).text.toString() != Utils.convertStringDateWithPatternUS(
                        Utils.dateFromApiString(it)!!
                    )
                ) {
                    requireView().findViewById<TextView>(R.id.tvEndDate).text =
                        Utils.convertStringDateWithPatternUS(Utils.dateFromApiString(it)!!)
                    // The clear icon is shown only when the end-date label actually changes here.
                    requireView().findViewById<TextView>(R.id.ivClear).visibility = View.VISIBLE
                }
            }
        }
        // A null end date empties the label and hides the clear icon; a null start date likewise
        // empties its label.
        if (CreateFundraiserCache.data.expiredDate == null) {
            requireView().findViewById<TextView>(R.id.tvEndDate).text = ""
            requireView().findViewById<TextView>(R.id.ivClear).visibility = View.GONE
        }

        if (CreateFundraiserCache.data.startDate == null)
            requireView().findViewById<TextView>(R.id.tvStartDate).text = ""

        if (requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Value").text.toString() != (CreateFundraiserCache.data.description
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.description ?: ""
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewOurStory).findViewWithTag<TextView>("TextView_Value").text.toString() != (CreateFundraiserCache.data.ourStory
                ?: "")
        ) {
            requireView().findViewById<LinearLayout>(R.id.viewOurStory).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.ourStory
        }

        // A null employer id never equals the field text, so the field is set to "" on every
        // refresh while the id is null.
        if (requireView().findViewById<LinearLayout>(R.id.viewEmployerId).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.employerId) {
            requireView().findViewById<LinearLayout>(R.id.viewEmployerId).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.employerId ?: "")
        }
        this.selectedType?.let {
            requireView().findViewById<LinearLayout>(R.id.viewEmployerId).visibility =
                if (shouldShowTaxInfos(it) && shouldShowEmployerId()) View.VISIBLE else View.GONE
        }
        if (tax != CreateFundraiserCache.data.taxDeductible) {
            // A null cached flag is applied as false, which setTax writes back into the cache.
            // With tax true and the cache null, the result is false in both.
            CreateFundraiserCache.data.taxDeductible?.let { setTax(it) } ?: this.setTax(false)
        }


        // The goal is compared as numbers, so text "100" equals a cached 100.0 and the field is
        // left alone.
        if (requireView().findViewById<LinearLayout>(R.id.viewGoal).findViewWithTag<EditText>("EditText").text.toString().toDoubleOrNull() != (CreateFundraiserCache.data.donationGoal)) {
            if (CreateFundraiserCache.data.donationGoal != null) {

                requireView().findViewById<LinearLayout>(R.id.viewGoal).findViewWithTag<EditText>("EditText")
                    .setText(Utils.simpleDouble(CreateFundraiserCache.data.donationGoal))
            } else {
                requireView().findViewById<LinearLayout>(R.id.viewGoal).findViewWithTag<EditText>("EditText")
                    .setText("")
            }
        }



        when {
            fundraiser!!.status == "PENDING" || fundraiser!!.status == "COMPLETED" -> {
                requireView().findViewById<LinearLayout>(R.id.lnSubmitAndSave).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.lnCompleteAndCancel).visibility = View.GONE
                requireView().findViewById<View>(R.id.onViewCompleted).isClickable = true
                requireView().findViewById<View>(R.id.onViewCompleted).isFocusable = true

            }
            fundraiser!!.status == "LIVE" || fundraiser!!.status == "COMING" -> {
                requireView().findViewById<LinearLayout>(R.id.lnCompleteAndCancel).visibility = View.VISIBLE
                if(fundraiser!!.status == "LIVE"){
                    requireView().findViewById<View>(R.id.onViewCompleted).isClickable = false
                    requireView().findViewById<View>(R.id.onViewCompleted).isFocusable = false
                    requireView().findViewById<TextView>(R.id.btnCancel).text = getString(R.string.save).uppercase(Locale.getDefault())
                }else{
                    requireView().findViewById<View>(R.id.onViewCompleted).isClickable = true
                    requireView().findViewById<View>(R.id.onViewCompleted).isFocusable = true
                    requireView().findViewById<TextView>(R.id.btnCancel).text = getString(R.string.cancel).uppercase(Locale.getDefault())
                }

            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.lnSubmitAndSave).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.lnCompleteAndCancel).visibility = View.GONE
                requireView().findViewById<View>(R.id.onViewCompleted).isClickable = false
                requireView().findViewById<View>(R.id.onViewCompleted).isFocusable = false

            }
        }

        // With a stored account the connected row shows the account email, or the stripe_id when
        // the email is empty; a null email shows an empty label, because its string "null" is not
        // empty.
        if(CreateFundraiserCache.data.stripeAccount !=null){
            requireView().findViewById<LinearLayout>(R.id.rlStripeAccountNotConnectedInEdit).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlStripeAccountConnectedInEdit).visibility = View.VISIBLE
            if (CreateFundraiserCache.data.stripeAccount?.email.toString().isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.viewBankInfo).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.stripeAccount?.stripe_id
            } else {
                requireView().findViewById<LinearLayout>(R.id.viewBankInfo).findViewWithTag<TextView>("TextView_Value").text = CreateFundraiserCache.data.stripeAccount?.email ?: ""
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.rlStripeAccountNotConnectedInEdit).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlStripeAccountConnectedInEdit).visibility = View.GONE
        }
        checkFormComplete()
    }

    override fun onDestroyView() {
        // Clearing, rather than disposing, stops the Rx subscriptions from touching a destroyed
        // view while leaving the CompositeDisposable usable when the view is created again.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the adapter flag that editData turned on.
        fundVpAdapter.isFromCreatedFundraisers = false
    }

    /**
     * Created on first use in bindViewModel and reused for the fragment's whole life.
     */
    val disposeBag by lazy { CompositeDisposable() }
}
