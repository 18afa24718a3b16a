/*
 * Runs a multi-page wizard for creating a fundraiser, with one fragment per page in a ViewPager.
 * Each page fragment reports back through the Listener callbacks implemented here: onNext moves
 * forward, onDataChanged is relayed to the other pages, and onDone starts the upload. All pages
 * share the entered data through CreateFundraiserCache, which is cleared on a fresh start and
 * after a successful create. The page-scroll listener keeps the header in step with the current
 * page, and the view model's results decide which screen opens when the wizard closes.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_create_fundraiser_new.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.calendar.adapter.CalendarViewPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.ApprovalFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.SaveDraftFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CreateFundPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.CreateFundraiserBaseFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserCategoryTypeFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserCreatedFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserDescriptionFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserMediaFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserStartAndEndDateFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserSubDescriptionFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserTitleFragment
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserTypeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Pages are indexed in the order added in setUpViewPager: Type 0, Title 1, Description 2,
 * CategoryType 3, Calendar 4, Media 5, SubDescription 6, Payment information 7, Review 8.
 */
class CreateFundraiserActivity : SupportLoginActivity(), CreateFundraiserBaseFragment.Listener {

    /**
     * These flags live in the companion, so they are shared by every instance and outlive the
     * activity; onDone writes type and onDestroy clears isFromMyFundraiser.
     */
    companion object {
        var isGoToCreateAccount = false
        var type: String? = null
        var isGoToLogin = false
        var isFromMyFundraiser = false
    }

    private val viewModel by viewModel<CreateFundraiserViewModel>()
    private val createFundPagerAdapter by lazy { CreateFundPagerAdapter(supportFragmentManager) }


    /**
     * Kept as fields rather than locals because the page-scroll listener calls onTypeChange and
     * checkFormComplete on these two pages directly.
     */
    internal val categoryTypeFragment = FundraiserCategoryTypeFragment.newInstance()
    internal val fundraiserStartAndEndDateFragment = FundraiserStartAndEndDateFragment.newInstance()

    /**
     * setContentView must run first, because setUpViewPager and addClickEvent reach views through
     * synthetic properties.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_fundraiser_new)
        setUpViewPager()
        addClickEvent()
        // Resetting only when there is no saved state keeps the entered data when the activity is
        // recreated, for example on rotation.
        if (savedInstanceState == null) CreateFundraiserCache.reset()
        bindViewModel()
    }


    /**
     * The login dialog is offered on every resume while logged out; cancelLogin below leaves the
     * screen if the user declines.
     */
    override fun onResume() {
        super.onResume()
        if (!GlobalStorage.isLoggedIn()){
            showLoginDialog()
        }
    }

    /**
     * Pages whose view is not yet created are skipped. With offscreenPageLimit at 8, every page's
     * view can stay alive, so usually all pages are refreshed.
     */
    override fun onDataChanged() {
        createFundPagerAdapter.fragmentList.forEach {
            if (it.view != null) {
                (it as? CreateFundraiserBaseFragment)?.onDataChanged()
            }
        }
    }

    private fun setUpViewPager() {

        val fundraiserTitleFragment = FundraiserTitleFragment.newInstance()
        val fundraiserDescriptionFragment = FundraiserDescriptionFragment.newInstance()
        val fundraiserTypeFragment = FundraiserTypeFragment.newInstance()
        val fundraiserMediaFragment = FundraiserMediaFragment.newInstance()
        val fundraiserSubDescriptionFragment = FundraiserSubDescriptionFragment.newInstance()
        val fundraiserPaymentInformationFragment = FundraiserPaymentInformationFragment.newInstance()
        val fundraiserReviewFragment = FundraiserReviewFragment.newInstance()

        createFundPagerAdapter.addFragment(fundraiserTypeFragment, "Type")
        createFundPagerAdapter.addFragment(fundraiserTitleFragment, "Title")
        createFundPagerAdapter.addFragment(fundraiserDescriptionFragment, "Description")
        createFundPagerAdapter.addFragment(categoryTypeFragment, "CategoryType")
        createFundPagerAdapter.addFragment(fundraiserStartAndEndDateFragment, "Calendar")
        createFundPagerAdapter.addFragment(fundraiserMediaFragment, "Media")
        createFundPagerAdapter.addFragment(fundraiserSubDescriptionFragment, "SubDescription")
        createFundPagerAdapter.addFragment(fundraiserPaymentInformationFragment, "Payment information")
        createFundPagerAdapter.addFragment(fundraiserReviewFragment, "Review")

        // Gives each page this activity as its Listener, so its onNext, onDone and onDataChanged
        // calls reach the methods below.
        createFundPagerAdapter.fragmentList.forEach {
            (it as? CreateFundraiserBaseFragment)?.listener = this
        }

        vpCreateFundraiser.adapter = createFundPagerAdapter
        // The second assignment wins, so the limit is 8. With nine pages, this keeps every page
        // alive from any current page, which the direct fragment calls and onDataChanged rely on.
        vpCreateFundraiser.offscreenPageLimit = createFundPagerAdapter.count
        vpCreateFundraiser.offscreenPageLimit = 8
        vpCreateFundraiser?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // ViewPager calls this repeatedly while a page moves, with position being the leftmost
            // visible page. The header therefore changes as soon as a swipe starts. For example,
            // on a swipe back from page 3, it already shows page 2.
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The bar width is (position + 1) / 7 of full scale; on page 0 it is 1/7, and on
                // page 6 it reaches 1.
                progress?.animate()?.scaleX((position + 1f) / 7f)
                when(position){
                    0 -> {
                        titleFundraiser.text = getString(R.string.fundraiser_information)
                        ivBack.setImageResource(R.drawable.ic_close_white)
                        btnDone.visibility = View.INVISIBLE
                    }
                    1 -> {
                        titleFundraiser.text = getString(R.string.fundraiser_information)
                        ivBack.setImageResource(R.drawable.ic_back2)
                        btnDone.visibility = View.INVISIBLE

                    }
                    2 -> {
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.fundraiser_information)
                        btnDone.visibility = View.INVISIBLE
                        // Refreshes the category page, which comes next, so it reflects the type
                        // chosen on page 0.
                        categoryTypeFragment.onTypeChange()
                    }
                    3 -> {
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.fundraiser_information)

                    }
                    4 -> {
                        // Re-checks the date page whenever it is shown, so its form state matches
                        // the cached dates.
                        fundraiserStartAndEndDateFragment.checkFormComplete()
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.fundraiser_information)
                        hideKeyboard()
                    }
                    5 -> {
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.fundraiser_information)
                        btnDone.visibility = View.INVISIBLE
                        btnDone.text = getString(R.string.done)
                    }
                    6 -> {
                        progress.visibility = View.VISIBLE
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.address_information)
                        btnDone.visibility = View.INVISIBLE
                    }
                    7 -> {
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.payment_information)
                        progress.visibility = View.VISIBLE
                        btnDone.visibility = View.INVISIBLE
                    }
                    // The review page hides the progress bar and turns btnDone into a discard
                    // button that asks for confirmation.
                    8 -> {
                        ivBack.setImageResource(R.drawable.ic_back2)
                        titleFundraiser.text = getString(R.string.fundraiser_review)
                        progress.visibility = View.GONE
                        btnDone.visibility = View.VISIBLE
                        btnDone.text = getString(R.string.discard)

                        btnDone.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(p0: View?) {
                                showDialog()
                            }
                        })
                        hideKeyboard()
                    }
                }
            }

            override fun onPageSelected(position: Int) {


            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }

    /**
     * The success stream fires after uploadAndCreate finishes. The cache is cleared so a later
     * launch starts empty. The created-tab reload flag is set. finish() keeps Back from returning
     * to the wizard.
     */
    private fun bindViewModel() {
        disposeBag.add(viewModel.getCreateFundraiserSuccess().subscribe {
            CreateFundraiserCache.reset()
            // isSubmit picks the destination: ApprovalFundraiserActivity for a submission,
            // SaveDraftFundraiserActivity otherwise.
            val intent = if (viewModel.isSubmit) {
                Intent(this, ApprovalFundraiserActivity::class.java)
            } else {
                Intent(this, SaveDraftFundraiserActivity::class.java)
            }
            FundraiserCreatedFragment.shouldReloadCreatedTab  = true
            startActivity(intent)
            finish()
        })
        viewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })
        viewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })
        viewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })
    }

    /**
     * For INDIVIDUAL on Media (5), the next page is SubDescription (6), so the pager jumps to
     * Payment information (7). Every other step advances by one.
     */
    override fun onNext() {
        // Individual fundraisers skip the sub-description page
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            if (createFundPagerAdapter.fragmentList[vpCreateFundraiser.currentItem + 1] is FundraiserSubDescriptionFragment) {
                vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem + 2, true)
            }else {
                vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem + 1, true)
            }
        } else {
            vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem + 1, true)
        }
        Log.i("CREATE FUNDRAISER", CreateFundraiserCache.data.toString())
    }

    /**
     * Resets the shared calendar page index so the next wizard opens the calendar at its first
     * page.
     */
    private fun clearPositionSelectedDate(){
        CalendarViewPagerAdapter.calendarPosition = 0
    }


    /**
     * System Back goes through ivBack, so it follows the same skip rules as the header button.
     * Only page 0 falls through to the default behaviour.
     */
    override fun onBackPressed() {
        if (vpCreateFundraiser.currentItem == 0) {
            super.onBackPressed()
        } else {
            ivBack.performClick()
        }
    }

    /**
     * On page 0 the button closes the wizard. Elsewhere it mirrors onNext: for INDIVIDUAL on
     * Payment information (7), the previous page is SubDescription (6), so it returns to Media
     * (5).
     */
    private fun addClickEvent() {
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (vpCreateFundraiser.currentItem == 0) {
                    clearPositionSelectedDate()
                    finish()
                } else {
                    if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
                        if (createFundPagerAdapter.fragmentList[vpCreateFundraiser.currentItem - 1 ] is FundraiserSubDescriptionFragment) {
                            vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem - 2, true)
                        }else {
                            vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem - 1, true)
                        }

                    } else {
                        vpCreateFundraiser.setCurrentItem(vpCreateFundraiser.currentItem - 1, true)
                    }
                }

            }
        })
    }

     /**
      * Confirms discarding the draft. Cancel and close only dismiss the dialog, while discard
      * finishes the activity.
      */
     internal fun showDialog() {
        val dialogBinding = LayoutInflater.from(this).inflate(R.layout.dialog_discard_review, null)
        val myDailog = AlertDialog.Builder(this)
        myDailog.setView(dialogBinding)
        val cancedlReview = dialogBinding.findViewById<TextView>(R.id.btnCancelReview)
        val discardReview = dialogBinding.findViewById<TextView>(R.id.btnDiscardReview)
        val btnClose = dialogBinding.findViewById<ImageView>(R.id.btnClose)
        val alert = myDailog.show()
        // The window exists only after show(), so the full-width layout is set after that call.
        alert.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cancedlReview.setOnClickListener {
            alert.dismiss()
        }
        btnClose.setOnClickListener {
            alert.dismiss()
        }
        discardReview.setOnClickListener {
            finish()
        }
    }

    /**
     * Collects the final data from the cache, drops null image slots, attaches the Stripe account
     * value currently held by the view model (it may be null), and hands everything to
     * uploadAndCreate. Navigation afterwards happens in the success subscription from
     * bindViewModel.
     */
    override fun onDone(submit: Boolean) {
        val data = CreateFundraiserCache.data
        type = data.type
        val images = CreateFundraiserCache.images.filterNotNull()
        data.stripeAccount = viewModel.stripeAccount.value
        viewModel.uploadAndCreate(data, images, submit)

    }

    /**
     * Clears the flag so the next launch does not inherit it from this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        isFromMyFundraiser = false
    }

    /**
     * Declining login on resume leaves the wizard, since it needs a logged-in user.
     */
    override fun cancelLogin() {
        super.cancelLogin()
        back()
    }

}
