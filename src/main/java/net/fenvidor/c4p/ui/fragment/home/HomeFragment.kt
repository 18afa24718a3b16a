/*
 * Runs the home screen: a horizontal, paged list of fundraisers near the user, a child fragment of
 * nearby businesses, a welcome line and the user's points. The postal code that selects
 * fundraisers comes from the profile first, or else from reverse-geocoding the stored user
 * location on a background thread; onPostalCodeUpdated records it and reloads page 1.
 * setupViewModel subscribes to the view model's streams, which change the fundraisers list in
 * place, and each change is followed by a notify call on the adapter. onShow compares the
 * remembered location and zip code with GlobalStorage to decide what to refresh. Section clicks go
 * to the shared companion listener or start other activities.
 */
package net.fenvidor.c4p.ui.fragment.home

import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.ItemOffsetDecoration
import net.fenvidor.c4p.data.local.AppLocation
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.WebActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import net.fenvidor.c4p.ui.fragment.deals.BusinessItemFragment
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersAdapterHorizontal
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersAdapterHorizontalListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeFragment : HomeChildFragment(),
    FundraisersAdapterHorizontalListener {
    /**
     * Location seen at the last onLocationChanged; onShow compares it with
     * GlobalStorage.currentUserLocation by equality, so the first onShow after creation always
     * runs onLocationChanged.
     */
    private var lastLocation: AppLocation? = null
    private var fundraisers = mutableListOf<Fundraiser>()
    private lateinit var rvFundraiserAdapter: FundraisersAdapterHorizontal
    private lateinit var nearbyBusinessesFragment: BusinessItemFragment
    private val mNearbyFundraisersViewModel: HomeNearbyFundraisersViewModel by viewModel()
    private var page = 1
    /**
     * Page number last reported by the view model; reaching the end of the list requests
     * currentPage + 1.
     */
    private var currentPage = 1
    /**
     * Cleared in onDestroyView; clear() disposes the subscriptions but leaves the container
     * reusable, so a recreated view can add new ones.
     */
    private val disposeBag by lazy { CompositeDisposable() }

    /**
     * Code last passed to onPostalCodeUpdated, null included; onShow reloads only when the
     * selected code differs from it.
     */
    private var lastZipCode: String? = null
    /**
     * Code found by geocoding, reset to null on failure or when location permission is not
     * accepted; onShow falls back to it when the profile has no zip code.
     */
    private var lastLocationZipCode: String? = null

    /**
     * Sets the greeting only for a profile with an id, using the guest string when fullName is
     * null; onResume repeats this and also toggles visibility.
     */
    override fun onStart() {
        super.onStart()
        if (GlobalStorage.profile == null || GlobalStorage.profile!!.id == null) {
            requireView().findViewById<TextView>(R.id.tvWelcome).text = ""
        } else {
            requireView().findViewById<TextView>(R.id.tvWelcome).text = getString(R.string.welcome) + " "  + (GlobalStorage.profile?.fullName ?: getString(R.string.guest)) + ","
        }
    }

    /**
     * Picks the source in order: profile zip code, then none when location permission was not
     * accepted, then geocoding when permission is accepted and location mode is on, otherwise
     * none.
     */
    private fun getZipCode() {
        if (GlobalStorage.profile?.zipCode != null) {
            onPostalCodeUpdated(GlobalStorage.profile!!.zipCode)
        } else if (GlobalStorage.profile?.zipCode == null && !GlobalStorage.isAcceptPermissionLocation) {
            lastLocationZipCode = null
            onPostalCodeUpdated(null)
        } else {
            if (GlobalStorage.profile?.zipCode == null && GlobalStorage.isAcceptPermissionLocation
                && Utils.isLocationModeEnabled(requireContext())) {
                // Wraps the blocking Geocoder lookup, capped at one result, in an Observable so it
                // can run off the main thread; it emits one code and completes, or errors when the
                // first address has no postal code.
                var observable = Observable.create<String> { emitter ->
                    if (GlobalStorage.currentUserLocation.latitude != null
                        && GlobalStorage.currentUserLocation.longitude != null) {
                        val geocoder = Geocoder(activity!!, Locale.getDefault())
                        val addresses = geocoder.getFromLocation(
                            GlobalStorage.currentUserLocation.latitude!!,
                            GlobalStorage.currentUserLocation.longitude!!,
                            1
                        )
                        val result = addresses.firstOrNull()?.postalCode
                        if (result != null) {
                            emitter.onNext(result)
                            emitter.onComplete()
                        } else {
                            emitter.onError(Throwable("No ZipCode found"))
                        }
                    }
                }
                // Geocoding runs on a new thread and the result is delivered on the main thread
                // because onPostalCodeUpdated touches views; adding it to disposeBag lets
                // onDestroyView cancel delivery.
                disposeBag.add(observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ zipCode ->
                        lastLocationZipCode = zipCode
                        onPostalCodeUpdated(zipCode)
                    }) {
                        lastLocationZipCode = null
                        onPostalCodeUpdated(null)
                    })
            } else if ((activity as? HomeActivity)?.requestingLocation != false) {
                onPostalCodeUpdated(null)
            } else {
                onPostalCodeUpdated(null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * The child fragment is added first so nearbyBusinessesFragment is set before the refresh
     * handler or updateNearbyBusinesses use it, and the adapter is built before setupViewModel
     * subscribes code that notifies it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addNearbyBusinesses()
        requireView().findViewById<RecyclerView>(R.id.rvFundraisers).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvFundraiserAdapter = FundraisersAdapterHorizontal(fundraisers)
        rvFundraiserAdapter.listener = this@HomeFragment
        requireView().findViewById<RecyclerView>(R.id.rvFundraisers).adapter = rvFundraiserAdapter
        requireView().findViewById<RecyclerView>(R.id.rvFundraisers).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.rvFundraisers).isNestedScrollingEnabled=false
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHome).setOnRefreshListener {
            // The spinner is hidden at once rather than when loading ends; the adapter's own
            // loading indicator shows progress.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHome).isRefreshing = false
            (activity as? HomeActivity)?.requestLocationIfNeeded()
            fundraisers.clear()
            page = 1
            rvFundraiserAdapter.notifyDataSetChanged()
            // Only a profile zip code reloads fundraisers here; the location-based path depends on
            // the activity's location request.
            if (GlobalStorage.profile?.zipCode != null) {
                mNearbyFundraisersViewModel.zipCode = GlobalStorage.profile!!.zipCode!!
                mNearbyFundraisersViewModel.getData(1)
            }

            nearbyBusinessesFragment.clear()
        }
        var itemDecoration = ItemOffsetDecoration(activity!!, R.dimen.half_standard_padding)
        requireView().findViewById<RecyclerView>(R.id.rvFundraisers).addItemDecoration(itemDecoration)
        setupViewModel()
        addClickedEvent()
        // Initial load happens only with a profile zip code; location-based loads come later
        // through onLocationChanged or onShow.
        if (GlobalStorage.profile?.zipCode != null) {
            mNearbyFundraisersViewModel.zipCode = GlobalStorage.profile!!.zipCode!!
            mNearbyFundraisersViewModel.getData(1)
        }
        if (GlobalStorage.isLoggedIn()) {
            // available_point is truncated, so 12.7 shows as 12; missing points show 0.
            updatePoints(GlobalStorage.myPoints?.available_point?.toInt() ?: 0)
        }
    }

    /**
     * Chooses the section title by whether a latitude and longitude are stored and location mode
     * is on, and sets isNearby to match; replace swaps out any earlier child in the container.
     */
    private fun addNearbyBusinesses() {
        if (GlobalStorage.currentUserLocation.latitude != null &&
            GlobalStorage.currentUserLocation.longitude != null &&
            Utils.isLocationModeEnabled(requireContext())
        ) {
            nearbyBusinessesFragment = BusinessItemFragment.newInstance(
                "",
                getString(R.string.restaurants_near_you),
                0
            )
            nearbyBusinessesFragment.isNearby = true
        } else {
            nearbyBusinessesFragment = BusinessItemFragment.newInstance(
                "",
                getString(R.string.restaurants_near_you_not_location),
                0
            )
            nearbyBusinessesFragment.isNearby = false
        }
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.nearbyBusinessContainer, nearbyBusinessesFragment, "DealChildFragment")
        transaction.commit()
    }

    /**
     * Requires addNearbyBusinesses to have run, since nearbyBusinessesFragment is lateinit.
     */
    private fun updateNearbyBusinesses() {
        nearbyBusinessesFragment.setLocation(GlobalStorage.currentUserLocation.latitude, GlobalStorage.currentUserLocation.longitude)
        nearbyBusinessesFragment.refresh()
    }

    /**
     * Both the title and the how-it-works link open the same web page in mobile mode; section taps
     * go through the companion listener and do nothing when none is set.
     */
    private fun addClickedEvent() {
        requireView().findViewById<LinearLayout>(R.id.lnCreateAFundraisers).setOnClickListener {
            var intent = Intent(activity, CreateFundraiserActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.tvTitleHome).setOnClickListener {
            var intent = Intent(activity!!, WebActivity::class.java)
            intent.putExtra("URL", "https://www.giving-app.example/how-it-works?isMobile=true")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.lnFundraiser).setOnClickListener {
            listener?.onClickFundraisers()
        }
        requireView().findViewById<TextView>(R.id.tvSeeAll).setOnClickListener {
            listener?.onClickFundraisers()
        }
        requireView().findViewById<TextView>(R.id.tvSeeAllBusinesses).setOnClickListener {
            listener?.onClickDeals()
        }
        requireView().findViewById<LinearLayout>(R.id.lnDeals).setOnClickListener {
            listener?.onClickDeals()
        }
        requireView().findViewById<LinearLayout>(R.id.lnPoint).setOnClickListener {
            var intent = Intent(activity, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.tvHowItWorks).setOnClickListener {
            var intent = Intent(activity!!, WebActivity::class.java)
            intent.putExtra("URL", "https://www.giving-app.example/how-it-works?isMobile=true")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
    }

    private fun setupViewModel() {
        // Each emission is a pair of page number and items; items are appended, and the list is
        // emptied only by resetList or the swipe-refresh handler.
        disposeBag.add(mNearbyFundraisersViewModel.fundraisers.subscribe {
            currentPage = it.first
            fundraisers.addAll(it.second)
            rvFundraiserAdapter.notifyDataSetChanged()
        })
        disposeBag.add(mNearbyFundraisersViewModel.resetList.subscribe {
            fundraisers.clear()
            rvFundraiserAdapter.notifyDataSetChanged()
        })
        disposeBag.add(mNearbyFundraisersViewModel.isCanLoadMore.subscribe {
            rvFundraiserAdapter.canLoadMore = it
            rvFundraiserAdapter.notifyDataSetChanged()
        })
        // Observed with the fragment as lifecycle owner; each error shows an alert with its
        // localized message.
        mNearbyFundraisersViewModel.error.observe(this, Observer {
            activity?.showSimpleAlert(it.localizedMessage)
        })
        mNearbyFundraisersViewModel.loading.observe(this, Observer {
            // The second argument is false while the RecyclerView is computing a layout, a time
            // when notifying it raises an exception.
            rvFundraiserAdapter.showLoading(it, !requireView().findViewById<RecyclerView>(R.id.rvFundraisers).isComputingLayout)
        })
        disposeBag.add(mNearbyFundraisersViewModel.loadImagesSuccess.subscribe {
            rvFundraiserAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Called when the list scrolls to its last item; with currentPage 2 this requests page 3.
     */
    override fun fundraisersAdapterHorizontalScrollToLastItem() {
        mNearbyFundraisersViewModel.getData(currentPage + 1)
    }

    /**
     * The selected fundraiser is handed over through a static field on the detail activity, which
     * must be set before the activity starts.
     */
    override fun fundraisersOnClickItem(fundraiser: Fundraiser) {
        FundraiserDetailActivity.fundraiser = fundraiser
        startActivity(Intent(activity, FundraiserDetailActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Hides the greeting also for an empty id, which onStart does not check.
        if (GlobalStorage.profile == null || GlobalStorage.profile!!.id == null || GlobalStorage.profile!!.id!!.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvWelcome).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvWelcome).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvWelcome).text = getString(R.string.welcome) + " "  + (GlobalStorage.profile?.fullName ?: getString(R.string.guest)) + ","
        }
        if (GlobalStorage.profile == null || GlobalStorage.profile!!.id == null) {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEarnPoints).text =
                (GlobalStorage.myPoints?.available_point ?: 0.0).toInt().toString()
        }
        // Swaps in the copy last shown by the detail screen, matched by id, and refreshes only
        // that row so its changes appear without a reload; the static field is not cleared here.
        if (FundraiserDetailActivity.lastFundraiserDetail != null) {
            var needUpdateIndex = fundraisers.indexOfFirst { it.id == FundraiserDetailActivity.lastFundraiserDetail!!.id }
            if (needUpdateIndex >= 0) {
                Log.i(TAG, "Self update fundraiser at $needUpdateIndex")
                fundraisers[needUpdateIndex] = FundraiserDetailActivity.lastFundraiserDetail!!
                rvFundraiserAdapter.notifyItemChanged(needUpdateIndex)
            }
        }
    }

    /**
     * Chooses the header text by whether a code exists, remembers it, and always reloads page 1
     * with it, even when it is null.
     */
    fun onPostalCodeUpdated(postalCode: String?) {
        if (postalCode == null) {
            requireView().findViewById<TextView>(R.id.tvFundraisersNearYou).text = requireContext().getString(R.string.fundraisers_near_you_not_location)
        } else {
            requireView().findViewById<TextView>(R.id.tvFundraisersNearYou).text = requireContext().getString(R.string.fundraisers_near_you)
        }
        lastZipCode = postalCode
        mNearbyFundraisersViewModel.zipCode = postalCode
        mNearbyFundraisersViewModel.getData(1)
    }

    /**
     * lastLocation is updated after getZipCode so the next onShow with an unchanged location does
     * not repeat this work.
     */
    fun onLocationChanged() {
        getZipCode()
        lastLocation = GlobalStorage.currentUserLocation
        updateNearbyBusinesses()
    }

    override fun onShow() {
        super.onShow()
        // needReloadForId is set from outside through the companion; the list reloads only if that
        // id is currently shown, and the flag is cleared either way.
        if (needReloadForId != null) {
            if (fundraisers.map { it.id }.contains(needReloadForId!!)) {
                Log.i("RELOAD", "Reload fundraiser list (home) for id=${needReloadForId}")
                mNearbyFundraisersViewModel.getData(1)
            }
            needReloadForId = null
        }
        if (lastLocation != GlobalStorage.currentUserLocation) {
            onLocationChanged()
        } else {
            (activity as? HomeActivity)?.requestLocationIfNeeded(false)
        }
        // A profile zip code beats the geocoded one; if the user saves a zip code in the profile
        // after geocoding gave another, the two differ and page 1 reloads.
        val selectedZipCode = GlobalStorage.profile?.zipCode ?: lastLocationZipCode
        if (lastZipCode != selectedZipCode) {
            onPostalCodeUpdated(selectedZipCode)
        }
        (activity as? HomeActivity)?.requestGetPoints()
    }

    /**
     * Subscriptions are disposed before the view goes, so later emissions cannot reach views
     * through requireView.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Shows the points row only when logged in and writes the given whole number into it.
     */
    override fun updatePoints(points: Int) {
        super.updatePoints(points)
        if (GlobalStorage.isLoggedIn()) {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEarnPoints).text = points.toString()
        } else {
            requireView().findViewById<LinearLayout>(R.id.lnPoint).visibility = View.GONE
        }
    }

    /**
     * listener and needReloadForId are static and shared by every instance; newInstance overwrites
     * the shared listener, so the most recently passed listener serves all instances.
     */
    companion object {
        const val TAG = "HomeFragment"
        var listener: ClickHomeFragmentListener? = null
        var needReloadForId: String? = null

        fun newInstance(_listener: ClickHomeFragmentListener) = HomeFragment().also {
            listener = _listener
        }
    }
}
