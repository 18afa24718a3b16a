/*
 * Shows one business's detail screen. The business id comes from the arguments, and
 * BusinessDetailViewModel is asked for the business using the user's location and a cache-key
 * parameter; its LiveData then fills the contact rows, category tags, cover pager and a paged deal
 * list. FundraiserDetailViewModel checks, marks and unmarks the business as a favorite, and its Rx
 * streams switch the heart icon and update the static favorites lists of the favorites fragments.
 * MyPointsHistoryViewModel refreshes the points badge on every resume. Companion fields carry
 * state between screens, and setUpUI must run before observeData because the covers observer uses
 * the lateinit pager adapter.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.Date
import kotlinx.android.synthetic.main.fragment_business_detail.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.UrlUtil
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.ui.activity.MapBusinessActivity
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserViewPagerAdapter
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel
import net.fenvidor.c4p.ui.createfundraiser.BaseFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.BusinessesInFavoritesFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.FundraisersInFavoritesFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Also serves as the deal adapter's listener: tapping a deal opens its detail, and reaching the
 * last item asks the view model for more deals.
 */
class BusinessDetailFragment : BaseFragment(), ListenerDealAdapter {
    private val viewModel: BusinessDetailViewModel by viewModel()
    private val mPointViewModel: MyPointsHistoryViewModel by viewModel()
    private val mViewModel: FundraiserDetailViewModel by viewModel()

    /**
     * These fields are static, so they outlive any one fragment instance; onDestroy clears
     * business and businessUpdatedAt, while needReloadDetail is reset only after it triggers a
     * reload.
     */
    companion object {
        // The id stored here is read back in onViewCreated; a fragment created without it never
        // requests the business.
        fun newInstance(businessId: String): BusinessDetailFragment {
            val fragment = BusinessDetailFragment()
            val args = Bundle()
            args.putString(EXTRA_BUSINESS_ID, businessId)
            fragment.arguments = args
            return fragment
        }

        val TAG: String = BusinessDetailFragment::class.java.simpleName
        // Inside the companion, this refers to the companion object, so the key is prefixed with
        // the companion's class name.
        private val EXTRA_BUSINESS_ID = "${this::class.java.name}.business_id"
        // Holds the last business received by observeData; the covers observer and the favorite
        // handlers read it.
        var business: Business? = null
        // Parsed with Utils.dateFromApiString to seed the cache key; when it is null or
        // unparsable, the current time is used instead.
        var businessUpdatedAt: String? = null
        // When true, the next onResume refetches the business and sets this back to false.
        var needReloadDetail = false
    }

    private var businessId: String? = null
    private lateinit var fundraiserVpAdapter:FundraiserViewPagerAdapter

    /**
     * Becomes true once the favorites check finds this business; after that, a successful mark
     * also clears FundraisersInFavoritesFragment.markedFundraisers.
     */
    private var isEnable = false
    /**
     * Tracks whether the business is currently a favorite and decides whether a heart tap marks or
     * unmarks it.
     */
    private var isMark = false

    /**
     * dealAdapter holds this same list object, so the observers change it in place and then
     * notify; assigning a new list would break that link.
     */
    private var items = mutableListOf<Deal>()
    private var dealAdapter = DealAdapter(items, this)

    /**
     * Holds the Rx subscriptions made in observeData; it is cleared in onDestroyView so no
     * callback touches a view that no longer exists.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.lnPoint).setOnClickListener {
            val intent = Intent(activity, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }
        // The points row appears only for logged-in users; updatePoints applies the same rule
        // again on each resume.
        if (GlobalStorage.isLoggedIn()) {
            view!!.findViewById<LinearLayout>(R.id.lnPoint).visibility = View.VISIBLE
        } else view!!.findViewById<LinearLayout>(R.id.lnPoint).visibility = View.GONE
        setUpUI()
        setUpEvents()

        bindData()
        observeData()

//        Initialize

        businessId = arguments?.getString(EXTRA_BUSINESS_ID)

        // Without an id, no request is made and the refresh spinner is never started.
        businessId?.let {
            viewModel.id = it

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
                .isRefreshing = true

            // Cache key: the newer of the business update time and the stored key
            val businessUpdatedAtTs =
                (Utils.dateFromApiString(businessUpdatedAt ?: "") ?: Date()).time / 1000
            val param =
                Math.max(businessUpdatedAtTs, GlobalStorage.cacheKeysForBusinesses[this.businessId!!]?.toLong() ?: 0L)
                    .toString()
            // Writing the key back means later loads reuse it; it can only grow here, so an older
            // update time never lowers it.
            GlobalStorage.cacheKeysForBusinesses.set(this.businessId!!, param)

            viewModel.getBusiness(
                it,
                GlobalStorage.currentUserLocation.latitude.toString(),
                GlobalStorage.currentUserLocation.longitude.toString(),
                param
            )
        }
        // The check runs only for logged-in users, and its answer arrives on mViewModel.favorites;
        // a missing id is sent as an empty string.
        if (GlobalStorage.isLoggedIn()) mViewModel.checkFavorites(
            FavoritesRequest(
                listOf(
                    businessId ?: ""
                ), "business"
            )
        )
    }

    private fun setUpUI() {
        // fundraiserVpAdapter is lateinit and the covers observer calls it, so this assignment has
        // to happen before observeData subscribes.
        fundraiserVpAdapter = FundraiserViewPagerAdapter(activity!!)
        requireView().findViewById<ViewPager>(R.id.businessCoverPager)
            .setAdapter(fundraiserVpAdapter)

        requireView().findViewById<RecyclerView>(R.id.dealsView).adapter = dealAdapter

        // Favorite
        if (GlobalStorage.profile != null && GlobalStorage.profile?.id != null) {
            requireView().favoriteButton?.visibility = View.VISIBLE
        } else {
            requireView().favoriteButton?.visibility = View.INVISIBLE
        }

        requireView().lnPoint.setOnClickListener {
            val intent = Intent(activity, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setUpEvents() {

        requireView().backButton?.setOnClickListener {
            // Sets HomeActivity.recheckLocation to false before closing the host activity.
            HomeActivity.recheckLocation = false
            requireActivity().finish()
        }

        // Stays disabled until the first business arrives (observeData enables it), so the map
        // opens only after MapBusinessActivity.business has been set.
        requireView().locationText.isEnabled = false
        requireView().locationText.setOnClickListener {
            startActivity(Intent(activity, MapBusinessActivity::class.java))
        }

        requireView().swipeToRefreshLayout.setOnRefreshListener {
//      Reload the business detail with a fresh cache key

            if (businessId != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
                    .isRefreshing = true
                // A manual refresh uses the current time in seconds as the key, replacing any
                // stored one; for example, a stored "800" becomes "900" if now is 900.
                val param = (Date().time / 1000).toString()
                GlobalStorage.cacheKeysForBusinesses.set(businessId!!, param)
                viewModel.getBusiness(
                    businessId!!,
                    GlobalStorage.currentUserLocation.latitude.toString(),
                    GlobalStorage.currentUserLocation.longitude.toString(),
                    param
                )
            } else requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
                .isRefreshing = false

        }

//        Set up redirect to website or facebook
        requireView().goToWebsiteButton?.setOnClickListener {
            // Taps before the business has loaded do nothing, since value is still null.
            viewModel.business.value?.let { goToWebsite(it.website) }
        }

        requireView().goToFacebookButton?.setOnClickListener {
            viewModel.business.value?.let { goToWebsite(it.facebookPage) }
        }

        requireView().lnNumberPhone?.setOnClickListener {
            viewModel.business.value?.let {
                // The row is visible only when bindData found a non-empty number, so a tap here
                // implies phoneNumber is set.
                callPhoneNumber(it.phoneNumber!!)
            }
        }

        // Whether this marks or unmarks depends on isMark; the outcome comes back through
        // changeFavorites or changeUnFavorites.
        requireView().favoriteButton?.setOnClickListener {
            if (!isMark) mViewModel.markFavorites(
                FavoritesRequest(
                    listOf(businessId!!),
                    "BUSINESS"
                )
            )
            else mViewModel.unMarkFavorites(
                FavoritesRequest(
                    listOf(businessId!!),
                    "BUSINESS"
                )
            )
        }
    }

    private fun goToWebsite(url: String?) {
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(if (Uri.parse(url).scheme == null) "http://$url" else url)
            try {
                requireActivity().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun callPhoneNumber(phone: String){
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        activity?.startActivity(dialIntent)
    }

    /**
     * Fills the text rows from each business emission; the phone, website and Facebook rows are
     * hidden when their value is missing or blank.
     */
    private fun bindData() {
        viewModel.business.observe(this, Observer {business->
            requireView().locationText.text = viewModel.getLocationCount(business)
            requireView().addressText?.text = viewModel.getAddress(business)
            requireView().businessNameText.text = business.name
            val phoneNumber = business.phoneNumber
            if (phoneNumber != null && !phoneNumber.isNullOrEmpty()){
                requireView().tvPhoneBusiness.text =  Utils.formatPhoneNumber(phoneNumber)
                requireView().lnNumberPhone.visibility = View.VISIBLE

            }else requireView().lnNumberPhone.visibility = View.GONE

            val website = business.website
            if (website != null && !website.isBlank()){
                requireView().tvNameWeb.text = website
                requireView().goToWebsiteButton.visibility = View.VISIBLE
            }else requireView().goToWebsiteButton.visibility = View.GONE

            val facebookPage = business.facebookPage
            if (facebookPage != null && !facebookPage.isBlank()){
                requireView().goToFacebookButton.visibility = View.VISIBLE
                requireView().tvNameFacebook.text = facebookPage
            }else requireView().goToFacebookButton.visibility = View.GONE
        })


    }

    private fun observeData() {
        viewModel.business.observe(viewLifecycleOwner, Observer {business->
            requireView().locationText.isEnabled = true
            // Publishes the business to MapBusinessActivity's static fields and to the companion,
            // so the map screen and the covers observer can read it.
            MapBusinessActivity.business = business
            MapBusinessActivity.imageBusiness = business.logo?.url?.let { UrlUtil.getImageUrl(it) } ?: ""
            BusinessDetailFragment.business = business
            // The tags are rebuilt from scratch on each emission, so a refresh does not repeat
            // them; categories come first, then subcategories.
            requireView().tagLayout.removeAllViews()
            business?.categories?.map {
                val view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_business_category, null, false)
                view.findViewById<TextView>(R.id.categoryName).text = it.name
                requireView().tagLayout.addView(view)
            }

            business.subCategories?.map {
                val view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_business_subcategory, null, false)
                view.findViewById<TextView>(R.id.subcategoryName).text = it.name
                requireView().tagLayout.addView(view)
            }
            // The spinner started by onViewCreated, a refresh or onResume stops only once a
            // business arrives.
            requireView().swipeToRefreshLayout.isRefreshing = false
        })
        viewModel.listDeal.observe(viewLifecycleOwner, Observer{
            // Each emission appends a page of deals; the clear event below empties the list before
            // a fresh load.
            items.addAll(it ?: emptyList())
            dealAdapter.notifyDataSetChanged()
        })
        viewModel.canLoadMore.observe(viewLifecycleOwner,Observer{
            // Tells the adapter whether more pages exist, which decides whether it shows a loading
            // row and calls scrollToLastItem.
            dealAdapter.canLoadMore = it
            dealAdapter.notifyDataSetChanged()
        })
        viewModel.clear.observe(viewLifecycleOwner, Observer{
            items.clear()
            dealAdapter.notifyDataSetChanged()
        })
        viewModel.covers.observe(viewLifecycleOwner, Observer{
            // Each business image is looked up in the emitted covers map, and any image without an
            // entry becomes an empty string; when no business is set, the list is empty.
            fundraiserVpAdapter.setData(null,
                BusinessDetailFragment.business?.images?.map {cover->
                    it[cover] ?:""
                } ?: emptyList()
            )
            if (BusinessDetailFragment.business!=null && BusinessDetailFragment.business!!.logo!=null &&BusinessDetailFragment.business!!.logo!!.url!=null){
               fundraiserVpAdapter.setImageBusiness(BusinessDetailFragment.business!!.logo!!.url.toString())
            }

            // The page indicator appears only when there is more than one page to swipe through.
            if (fundraiserVpAdapter.count > 1) {
                requireView().indicator.visibility = View.VISIBLE
            } else requireView().indicator.visibility = View.GONE
            requireView().indicator.attachViewPager(requireView().businessCoverPager)

        })

        mViewModel.loading.observe(this, androidx.lifecycle.Observer {
            // Only a host that is a BaseActivity shows or hides the loading overlay.
            if (it) {
                (activity as? BaseActivity)?.showLoading()
            } else {
                (activity as? BaseActivity)?.hideLoading()
            }
        })
        mViewModel.error.observe(this, Observer {
            activity?.let { mContext ->
                showSimpleAlert(mContext, it.localizedMessage)
            }
        })

        mViewModel.errorResId.observe(this, Observer {
            activity?.let { mContext ->
                showSimpleAlert(mContext, getString(it))
            }
        })

        disposeBag.add(mViewModel.favorites.subscribe(Consumer {
            // A non-empty result means the business is already a favorite; the empty error
            // consumer ignores failures and leaves the icon unchanged.
            if (it.isNotEmpty()) {
                requireView().favoriteButton.setImageResource(R.drawable.ic_heart)
                isMark = true
                isEnable = true
            } else {
                requireView().favoriteButton.setImageResource(R.drawable.ic_heart_2)
                isMark = false
            }
        }, Consumer { }))


        disposeBag.add(viewModel.detailAvailable.subscribe(Consumer {
            // A false value shows a not-found alert, and dismissing it closes the host activity.
            if (!it) {
                (activity as? BaseActivity)?.let { context ->
                    showSimpleAlert(
                        context,
                        getString(R.string.message_deal_not_found)
                    ) { activity?.finish() }
                }
            }
        }))

        disposeBag.add(mPointViewModel.getPointsSuccess.subscribe(Consumer {
            // When the points request succeeds, the badge is redrawn from the points now held in
            // GlobalStorage.myPoints.
            if (it) {
                updatePoints()
            }
        }))

        disposeBag.add(mViewModel.changeFavorites.subscribe(Consumer {
            if (it) {
                isMark = true
                if (isEnable) {
                    FundraisersInFavoritesFragment.markedFundraisers.clear()
                }
                requireView().favoriteButton.setImageResource(R.drawable.ic_heart)
                // The business is added to the static list that the favorites screen reads, but
                // only once it has loaded.
                if (business != null)
                    BusinessesInFavoritesFragment.markedBusinesses.add(business!!)
            }
        }, Consumer {  }))
        disposeBag.add(mViewModel.changeUnFavorites.subscribe(Consumer {
            if (it) {
                isMark = false
                requireView().favoriteButton?.setImageResource(R.drawable.ic_heart_2)
                // Unmarking empties the whole marked list and records this business in
                // unMarkBusinesses.
                BusinessesInFavoritesFragment.markedBusinesses.clear()
                if (business != null)
                    BusinessesInFavoritesFragment.unMarkBusinesses.add(business!!)
            }
        }, Consumer {  }))


    }

    override fun onClickItem(deal: Deal?) {
        // The deal is handed over through DealDetailActivity's static fields, with coupon and
        // locationId reset so values from an earlier deal are not carried over.
        deal?.let {
            DealDetailActivity.id = it.id!!
            DealDetailActivity.coupon = null
            DealDetailActivity.locationId = null
            DealDetailActivity.dealDetail = it
            DealDetailActivity.dealDetailUpdatedAt = deal.updatedAt
            startActivity(Intent(activity, DealDetailActivity::class.java))
        }
    }

    override fun scrollToLastItem() {
        // The adapter calls this at the end of the list, and the view model appends the next page
        // through listDeal.
        viewModel.loadMoreDeals()
    }

    override fun onResume() {
        super.onResume()
        // The cache key is recomputed on every resume, but a network reload happens only when
        // another screen has set needReloadDetail.
        businessId?.let {
            val businessUpdatedAtTs =
                (Utils.dateFromApiString(businessUpdatedAt ?: "") ?: Date()).time / 1000
            val param =
                Math.max(businessUpdatedAtTs, GlobalStorage.cacheKeysForBusinesses[it]?.toLong() ?: 0L)
                    .toString()
            GlobalStorage.cacheKeysForBusinesses.set(it, param)

            if (needReloadDetail) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
                    .isRefreshing = true
                viewModel.getBusiness(
                    businessId!!,
                    GlobalStorage.currentUserLocation.latitude.toString(),
                    GlobalStorage.currentUserLocation.longitude.toString(),
                    param
                )
                needReloadDetail = false
            }
        }
        // Runs on every resume, logged in or not; requestGetPoints decides whether to fetch.
        requestGetPoints()
    }

    override fun onDestroyView() {
        // Cleared here rather than in onDestroy because the subscriptions call requireView().
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared fields stops a later instance from reusing this business or its
        // update time.
        business = null
        businessUpdatedAt = null
    }

    private fun requestGetPoints(){
        // Shows the stored points right away, then fetches fresh ones, which arrive through
        // getPointsSuccess.
        updatePoints()
        if (GlobalStorage.isLoggedIn()) mPointViewModel.getPoints()
    }

    private fun updatePoints(){
        if (GlobalStorage.isLoggedIn()) {
            requireView().lnPoint.visibility = View.VISIBLE
            // A missing available_point counts as 0, and fractions are truncated: 12.7 is shown as
            // "12".
            requireView().tvEarnPoints?.text = (GlobalStorage.myPoints?.available_point
                ?: 0.0).toInt().toString()
        }else requireView().lnPoint.visibility = View.GONE
    }
}
