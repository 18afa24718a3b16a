/*
 * Runs the app's main screen: a bottom bar of six tabs, each showing one child fragment in a
 * shared container while the others stay hidden. Every tab change follows the same steps:
 * hideAllFragment, showFragment, resetAllTab, then one highlight method. The companion's tabIndex
 * records the current tab so the back press can return to Home. The activity also keeps a single
 * location fix in GlobalStorage, checks fine-location permission on start, and passes location
 * changes to the visible Home and Business fragments. Notification broadcasts and a debounced
 * subject drive the badge count, and guests who tap a tab that needs login have that tab reopened
 * after they log in.
 */
package net.fenvidor.c4p.ui.activity.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.common.dialog.CreateAccountSuccessDialog
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.AppLocation
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersActivity
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationAndSavingFragment
import net.fenvidor.c4p.ui.activity.notifications.NotificationDetailActivity
import net.fenvidor.c4p.ui.activity.point.EarnPointListener
import net.fenvidor.c4p.ui.activity.point.EarnPointsActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel
import net.fenvidor.c4p.ui.fragment.deals.BusinessFragment
import net.fenvidor.c4p.ui.fragment.favorites.FavouritesFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.BroweFundraiserListener
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment
import net.fenvidor.c4p.ui.fragment.home.ClickHomeFragmentListener
import net.fenvidor.c4p.ui.fragment.home.HomeFragment
import net.fenvidor.c4p.ui.fragment.notifications.NotificationsFragment
import net.fenvidor.c4p.ui.fragment.settings.SettingFragment

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The listener interfaces let child fragments and other screens switch tabs here; onCreate also
 * sets this instance as the static listener on EarnPointsActivity and MyDonationAndSavingFragment.
 */
class HomeActivity : SupportLoginActivity(), ClickHomeFragmentListener, EarnPointListener,
    MyDonationAndSavingFragment.MyDonationListener, BroweFundraiserListener {

    /**
     * Resolved through Koin on first access, so nothing is built until bindViewModel or a tab
     * action touches it.
     */
    private val mViewModel by lazy { getViewModel<HomeViewModel>() }

    private val mRepository by lazy { getKoin().get<Repository>() }

    private val mPointViewModel by lazy { getViewModel<MyPointsHistoryViewModel>() }

    // Parent fragments.
    private val homeFragment by lazy { HomeFragment.newInstance(this) }
    /**
     * These two are var because showFundraisersFragment and showDealsFragment swap in a fresh
     * instance when the profile id differs from the fragment class's lastFilterUserId.
     */
    private var fundraisersFragment = FundraisersFragment.newInstance()
    private var dealsFragment = BusinessFragment.newInstance()
    /**
     * Created lazily, on the first tap of its tab; the Home, favourites and settings fragments get
     * this activity as their listener.
     */
    private val favouritesFragment by lazy { FavouritesFragment.newInstance(this) }
    private val notificationFragment by lazy { NotificationsFragment.newInstance() }
    private val myC4PFragment by lazy { SettingFragment.newInstance(this) }

    /**
     * Each emission asks for a badge refresh, and the subscription in onCreate debounces it by 500
     * ms, so a burst of broadcasts and onStart calls ends in one view-model request.
     */
    private val refreshNotificationsNumberPS = PublishSubject.create<Unit>()

    // Location.
    private val mLocationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as? LocationManager }

    /**
     * Set before a single-update request and cleared when its fix arrives or the screen stops.
     */
    var requestingLocation: Boolean = false
        set(value) {
            field = value
            Log.i("requestLocationIfNeeded", "Requesting = $value")
        }

    /**
     * Holds the tab a guest tried to open before logging in: 3 for favourites or TAB_NOTIFICATION.
     * onResume consumes it after login, and cancelLogin clears it.
     */
    var waitingForLoginTabIndex: Int? = null

    /**
     * Mirrors the fine-location grant: read in onCreate, then updated by the permission callbacks
     * in checkLocationPermission.
     */
    var isLocationEnabled = false

    /**
     * True only after onStop cancelled a pending single update; onStart then reissues the request
     * once and clears it.
     */
    private var resumeLocationRequest = false

    /**
     * Kept so showUpdateZipCode can see whether a dialog is already on screen and not open a
     * second one.
     */
    private var zipCodeDialog: CreateAccountSuccessDialog? = null

    // Broadcast receiver.
    private val mNotificationReceiver = object : BroadcastReceiver() {
        // Registered for "FCM_NOTIFICATION" only between onStart and onStop.
        override fun onReceive(context: Context?, intent: Intent?) {
            onNotificationReceive(intent)
        }
    }

    /**
     * Registered for "APP_ON_START" over the same onStart to onStop window.
     */
    private val mAppStartNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onAppStartEvent(intent)
        }
    }
    private val mLocationListener = object : LocationListener {

        // The flag is cleared first so a later requestLocation can start a new request. A null
        // location leaves the stored fix as it was. The stored timestamp is what
        // requestLocationIfNeeded ages against.
        override fun onLocationChanged(location: Location?) {
            requestingLocation = false
            location?.let {
                GlobalStorage.currentUserLocation = AppLocation(it.latitude, it.longitude, Date().time)
                onUserLocationChanged()
            }
        }

        // Provider and status changes are ignored; only the single fix matters.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String?) {}

        override fun onProviderDisabled(provider: String?) {}
    }

    /**
     * hideAllFragment runs first so any fragments the system restored are hidden. addClickedEvent
     * must come before the when block, because its branches use callOnClick, which only runs a
     * listener that is already set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        hideAllFragment()
        addClickedEvent()

        when {
            // A guest launched with firstFragment "DealsFragment" or "FundraisersFragment" opens
            // that tab through its click path. Every other case, the backToHome branch included,
            // shows Home.
            intent.getStringExtra("firstFragment") != null && intent.getStringExtra("firstFragment") == "DealsFragment" && GlobalStorage.profile == null -> {
                findViewById<LinearLayout>(R.id.lnDeals).callOnClick()
            }
            intent.getStringExtra("firstFragment") != null && intent.getStringExtra("firstFragment") == "FundraisersFragment" && GlobalStorage.profile == null -> {
                findViewById<LinearLayout>(R.id.lnFundraisers).callOnClick()
            }
            intent.getStringExtra("backToHome") != null && intent.getStringExtra("backToHome") == "ApprovalFundraiserActivity" && GlobalStorage.profile == null -> {
                // Open home tab for guest user.
                showHomeFragment()
            }
            else -> showHomeFragment()
        }

        // ViewModel binding.
        bindViewModel()

        // For earning points.
        EarnPointsActivity.listener = this

        // My Donation fragment.
        MyDonationAndSavingFragment.mListener = this

        // A launch with TAB_INDEX 4 by a logged-in user opens the notifications tab, and the
        // detail screen too if the notification id extra is present.
        if (intent.getIntExtra(TAB_INDEX_PARAM, TAB_HOME) == TAB_NOTIFICATION && GlobalStorage.isLoggedIn()) {
            try {
                showNotificationsFragment(intent.getStringExtra(RemoteNotification.NOTIFICATION_ID_PARAM))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // For refreshing notification number.
        disposeBag.add(refreshNotificationsNumberPS.debounce(500L, TimeUnit.MILLISECONDS)
            .subscribe ({
                mViewModel.refreshNotificationsNumber()
            }))

        // Both flags start from the current grant, so other code sees a value before the
        // permission check in onStart finishes.
        isLocationEnabled = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        GlobalStorage.acceptPermissionLocation =  ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Companion flag that is true from the end of onCreate until onDestroy.
        isCreated = true
    }

    override fun onDestroy() {
        super.onDestroy()
        isCreated = false
    }

    override fun onStart() {
        super.onStart()
        // A fix cancelled in onStop is requested again before anything else runs.
        if (resumeLocationRequest) {
            resumeLocationRequest = false
            requestLocation()
        }
        // A logged-in user with a non-empty zip code, or a guest, gets the permission check when
        // recheckLocation is true. A logged-in user without a zip code gets the settings fetch and
        // zip-code dialog instead, with no permission check on this start.
        val profile = GlobalStorage.profile

        if (profile != null) {
            val zipCode = profile.zipCode
            if (zipCode != null && zipCode.isNotEmpty()) {
                // Check location permission.
                if (recheckLocation) {
                    checkLocationPermission()
                }
            } else {
                // Get settings to show update postal code dialog.
                getSettingAndShowUpdateZipCode()
            }
        } else {
            if (recheckLocation) {
                checkLocationPermission()
            }
        }

        // Reset after use, so code elsewhere that sets it false skips the check for just one
        // onStart.
        recheckLocation = true

        // Call onShow on the child fragment that is showing.
        supportFragmentManager.fragments.forEach {
            if (it is HomeChildFragment && it.isShowing()) {
                // Waiting for animation and call onShow.
                Handler().postDelayed({
                    (it as? HomeChildFragment)?.onShow()
                }, 500L)
            }
        }

        // Registered here and removed in onStop, so broadcasts are handled only while the screen
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mNotificationReceiver,
            IntentFilter("FCM_NOTIFICATION")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            mAppStartNotificationReceiver,
            IntentFilter("APP_ON_START")
        )

        // The badge is refreshed on every start, so it catches up on changes made while the screen
        // was stopped.
        refreshNotificationsNumber()
    }

    private fun getSettingAndShowUpdateZipCode() {
        // The loading indicator covers the fetch. On failure a generic alert appears and no
        // zip-code dialog opens.
        showLoading()
        disposeBag.add(mRepository.getSettings(true).subscribe({ settings ->
            hideLoading()
            updateMessage(settings)
        }, {
            hideLoading()
            showSimpleAlert(getString(R.string.default_error))
        }))
    }

    private fun updateMessage(settings: List<Setting>?) {
        // A missing, null or non-integer setting counts as 0.
        val registerPoint = settings?.firstOrNull { it.name == "REGISTER_EARN_POINT" }?.value?.toIntOrNull() ?: 0
        val refPoint = settings?.firstOrNull { it.name == "REF_EARN_POINT" }?.value?.toIntOrNull() ?: 0

        // A profile with refBy set uses the four-argument template, with both amounts and their
        // words; otherwise only the register amount fills the two-argument template.
        val message = if (GlobalStorage.profile?.refBy != null) {
            String.format(getString(R.string.create_account_with_refcode_message),
                registerPoint.toString(),
                if (registerPoint == 1) getString(R.string.point) else getString(R.string.points),
                refPoint.toString(),
                if (refPoint == 1) getString(R.string.point) else getString(R.string.points))
        } else {
            String.format(getString(R.string.create_account_without_refcode_message),
                registerPoint.toString(),
                if (registerPoint == 1) getString(R.string.point) else getString(R.string.points))
        }
        showUpdateZipCode(message)
    }

    override fun onStop() {
        super.onStop()

        // A pending single update is cancelled so the listener is not called while stopped, and
        // resumeLocationRequest lets onStart ask again.
        if (requestingLocation) {
            mLocationManager?.removeUpdates(mLocationListener)
            requestingLocation = false
            resumeLocationRequest = true
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppStartNotificationReceiver)
    }

    /**
     * Every NotificationsFragment in the manager, hidden or shown, is told to check for new items,
     * and then the badge is refreshed.
     */
    private fun onNotificationReceive(intent: Intent?) {
        // Update notification data.
        supportFragmentManager.fragments.forEach {
            if (it is NotificationsFragment) {
                it.checkNewNotifications()
            }
        }

        // Refresh number.
        refreshNotificationsNumber()
    }

    private fun onAppStartEvent(intent: Intent?) {
        // Refresh number.
        refreshNotificationsNumber()
    }

    /**
     * Dexter runs the request. On a grant it asks for a fix and records the permission. On a
     * denial, permanent or not, it stores an empty location stamped with the current time and
     * notifies the visible fragments.
     */
    private fun checkLocationPermission() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    requestLocation()
                    isLocationEnabled = true
                    GlobalStorage.acceptPermissionLocation = true
                }
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    if (response.isPermanentlyDenied) {
                        isLocationEnabled = false
                        GlobalStorage.acceptPermissionLocation = false
                        // Reset the user location.
                        GlobalStorage.currentUserLocation = AppLocation(null, null, Date().time)
                        onUserLocationChanged()
                    } else {
                        isLocationEnabled = false
                        GlobalStorage.acceptPermissionLocation =false
                        // Reset the user location.
                        GlobalStorage.currentUserLocation = AppLocation(null, null, Date().time)
                        onUserLocationChanged()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    // Continues straight to the system prompt without showing a custom rationale
                    // first.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    private fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri: Uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun requestLocation() {
        // Stops a second single-update request while one is pending. The flag is cleared in
        // onLocationChanged or when the screen stops.
        if (requestingLocation) {
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            val criteria = Criteria()
            // Fine accuracy lets the location manager choose a matching provider for the single
            // fix.
            criteria.accuracy = Criteria.ACCURACY_FINE

            requestingLocation = true
            // The callback is delivered on the main looper, so onLocationChanged can touch
            // fragments directly.
            mLocationManager?.requestSingleUpdate(criteria, mLocationListener, Looper.getMainLooper())
        }
    }

    private fun onUserLocationChanged() {
        // Only fragments that are currently shown are told; hidden Home or Business fragments get
        // no call here.
        supportFragmentManager.fragments.forEach {
            if (it is HomeFragment && it.isShowing()) {
                it.onLocationChanged()
            }

            if (it is BusinessFragment && it.isShowing()) {
                it.onLocationChanged()
            }
        }
    }

    private fun showUpdateZipCode(message: String) {
        // A second call while the dialog is up does nothing, so repeated onStart runs do not stack
        // dialogs.
        if (zipCodeDialog != null && zipCodeDialog!!.isShowing) {
            return
        }

        zipCodeDialog = CreateAccountSuccessDialog(this, message = message)
        zipCodeDialog?.listener = object : CreateAccountSuccessDialog.Listener {
            // Submit and cancel both clear the saved created user name. The submitted zip goes to
            // the view model, and its result comes back through submitZipCodeSuccess in
            // bindViewModel.
            override fun onSelectionDialogSubmit(zipCode: String) {
                hideKeyboard()
                UserPrefs.saveCreatedUserName(null)
                mViewModel.submitZipCode(zipCode)
            }

            override fun onSelectionDialogCanceled() {
                UserPrefs.saveCreatedUserName(null)
                hideKeyboard()
            }
        }
        zipCodeDialog?.show()
    }

    override fun onResume() {
        super.onResume()
        // A static one-shot flag set elsewhere: it opens My Fundraisers and is cleared first, so
        // the screen opens only once.
        if (needGoToMyFundraiser) {
            needGoToMyFundraiser = false
            startActivity(Intent(this, MyFundraisersActivity::class.java))
        } else {
            // After a login, the tab the guest was waiting for is opened through its click
            // listener, which runs the normal tab path; the pending index is cleared before the
            // click.
            if (GlobalStorage.isLoggedIn()) {
                if (waitingForLoginTabIndex == 3) {
                    waitingForLoginTabIndex = null
                    findViewById<LinearLayout>(R.id.lnFavourites).callOnClick()
                } else if (waitingForLoginTabIndex == TAB_NOTIFICATION) {
                    waitingForLoginTabIndex = null
                    findViewById<ConstraintLayout>(R.id.lnNotifications).callOnClick()
                }
            }
        }
    }

    /**
     * Cached points are pushed to the fragments at once. Logged-in users then fetch fresh points,
     * and success calls updatePoints again through bindViewModel.
     */
    fun requestGetPoints() {
        updatePoints()

        if (!GlobalStorage.isLoggedIn()) return
        mPointViewModel.getPoints()
    }

    private fun addFragment(fragment: Fragment, tag: String) {
        // The fragment is added under its class name as a tag and with a back-stack entry.
        supportFragmentManager.beginTransaction()
            .add(R.id.frame_content, fragment, tag).addToBackStack(null)
            .commit()
    }

    private fun showFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        // Only fragments not yet in the manager are added, so repeat taps on a tab reuse the same
        // instance.
        if (!fm.fragments.contains(fragment)) {
            addFragment(fragment, fragment.javaClass.name)
        }
        supportFragmentManager.beginTransaction()
            .show(fragment)
            .commit()

        // Waiting for animation and call onShow.
        Handler().postDelayed({
            (fragment as? HomeChildFragment)?.onShow()
        }, 500L)
    }

    private fun hideAllFragment() {
        val fm = supportFragmentManager
        val listFragments = fm.fragments
        // Each child gets onHide, then a separate hide transaction; fragments that are not
        // HomeChildFragment are hidden without the callback.
        for (child in listFragments) {
            (child as? HomeChildFragment)?.onHide()
            supportFragmentManager.beginTransaction()
                .hide(child)
                .commit()
        }
    }

    private fun addClickedEvent() {
        // Each tab view's listener is the single entry point for that tab; callOnClick elsewhere
        // reuses these listeners.
        findViewById<LinearLayout>(R.id.lnHome).setOnClickListener { showHomeFragment() }

        findViewById<LinearLayout>(R.id.lnFundraisers).setOnClickListener { showFundraisersFragment() }

        findViewById<LinearLayout>(R.id.lnDeals).setOnClickListener { showDealsFragment() }

        findViewById<LinearLayout>(R.id.lnFavourites).setOnClickListener {
            if (GlobalStorage.isLoggedIn()) {
                showFavouritesFragment()
            } else {
                // 3 is the favourites index that showFavouritesFragment assigns to tabIndex.
                waitingForLoginTabIndex = 3
                showLoginDialog()
            }
        }

        findViewById<ConstraintLayout>(R.id.lnNotifications).setOnClickListener {
            if (GlobalStorage.isLoggedIn()) {
                showNotificationsFragment()
            } else {
                waitingForLoginTabIndex = TAB_NOTIFICATION
                showLoginDialog()
            }
        }

        findViewById<LinearLayout>(R.id.lnMyC4p).setOnClickListener { showMyC4pFragment() }
    }

    /* SHOW FRAGMENT */
    private fun showHomeFragment() {
        // Tab indices used here: 0 Home, 1 fundraisers, 2 deals, 3 favourites, 4 notifications, 5
        // My C4P.
        tabIndex = TAB_HOME
        hideAllFragment()
        showFragment(homeFragment)
        resetAllTab()
        tabHomeOn()
    }

    private fun showFundraisersFragment() {
        tabIndex = 1
        hideAllFragment()
        // Example: a guest (id null) logs in as id 7. 7 differs from null, so the old instance is
        // removed, a new one is created, filterData is cleared, and lastFilterUserId becomes 7;
        // later taps by the same user reuse the instance.
        if (GlobalStorage.profile?.id != FundraisersFragment.lastFilterUserId) {
            FundraisersFragment.lastFilterUserId = GlobalStorage.profile?.id

            if (fundraisersFragment.isAdded) {
                // commitAllowingStateLoss lets the removal go through even when state has already
                // been saved.
                supportFragmentManager.beginTransaction().remove(fundraisersFragment).commitAllowingStateLoss()
            }
            fundraisersFragment = FundraisersFragment.newInstance()
            // Reset filter if current user had changed.
            FundraisersFragment.filterData.clear()
        }

        showFragment(fundraisersFragment)
        resetAllTab()
        tabFundraisersOn()
    }

    private fun showDealsFragment() {
        tabIndex = 2
        hideAllFragment()
        // The same user-change reset as fundraisers, using BusinessFragment's lastFilterUserId and
        // filterList.
        if (GlobalStorage.profile?.id != BusinessFragment.lastFilterUserId) {
            BusinessFragment.lastFilterUserId = GlobalStorage.profile?.id

            if (dealsFragment.isAdded) {
                supportFragmentManager.beginTransaction().remove(dealsFragment).commitAllowingStateLoss()
            }
            dealsFragment = BusinessFragment.newInstance()
            // Reset filter if current user had changed.
            BusinessFragment.filterList.clear()
        }
        showFragment(dealsFragment)
        resetAllTab()
        tabDealsOn()
    }

    private fun showFavouritesFragment() {
        tabIndex = 3
        hideAllFragment()
        showFragment(favouritesFragment)
        resetAllTab()
        tabFavouritesOn()
    }

    private fun showNotificationsFragment(notificationId: String? = null) {
        tabIndex = TAB_NOTIFICATION
        hideAllFragment()
        showFragment(notificationFragment)
        resetAllTab()
        tabNotificationsOn()

        // The detail screen opens 100 ms after the tab switch, carrying the same id extra.
        if (notificationId != null) {
            Handler().postDelayed({
                val intent = Intent(this@HomeActivity, NotificationDetailActivity::class.java)
                intent.putExtra(RemoteNotification.NOTIFICATION_ID_PARAM, notificationId)
                startActivity(intent)
            }, 100L)
        }
    }

    private fun showMyC4pFragment() {
        tabIndex = 5
        hideAllFragment()
        showFragment(myC4PFragment)
        resetAllTab()
        tabC4pOn()
    }

    private fun bindViewModel() {
        // LiveData observers follow this activity's lifecycle, and the Rx subscriptions go into
        // disposeBag.
        mViewModel.loading.observe(this, Observer { loading ->
            if (loading) showLoading() else hideLoading()
        })
        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
        })
        mViewModel.errorResId.observe(this, Observer { errorResId ->
            showSimpleAlert(getString(errorResId))
        })
        disposeBag.add(mViewModel.submitZipCodeSuccess.subscribe({ success ->
            if (success) {
                // After a successful zip submit, only a visible HomeFragment gets the new zip,
                // read back from GlobalStorage.profile.
                supportFragmentManager.fragments.forEach {
                    if (it is HomeFragment && it.isShowing()) {
                        it.onPostalCodeUpdated(GlobalStorage.profile?.zipCode)
                    }
                }
            }
        }))
        disposeBag.add(mViewModel.notificationsNumber.subscribe ({ number ->
            updateNotificationNumber(number)
        }))
        disposeBag.add(mPointViewModel.getPointsSuccess.subscribe({ success ->
            if (success) {
                updatePoints()
            }
        }))
    }

    private fun resetAllTab() {
        // Every tab is set back to white text and its unselected icon, so the highlight method
        // that follows marks only one tab.
        val tvHome = findViewById<TextView>(R.id.tvHome)
        tvHome.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivHome = findViewById<ImageView>(R.id.ivHome)
        ivHome.setImageResource(R.drawable.ic_home)

        val tvFundraisers = findViewById<TextView>(R.id.tvFundraisers)
        tvFundraisers.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivFundraisers = findViewById<ImageView>(R.id.ivFundraisers)
        ivFundraisers.setImageResource(R.drawable.ic_fundraisers)

        val tvDeals = findViewById<TextView>(R.id.tvDeals)
        tvDeals.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivDeals = findViewById<ImageView>(R.id.ivDeals)
        ivDeals.setImageResource(R.drawable.ic_deal)

        val tvFavourite = findViewById<TextView>(R.id.tvFavourite)
        tvFavourite.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivFavourites = findViewById<ImageView>(R.id.ivFavourites)
        ivFavourites.setImageResource(R.drawable.ic_fav)

        val tvNotifications = findViewById<TextView>(R.id.tvNotifications)
        tvNotifications.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivNotifications = findViewById<ImageView>(R.id.ivNotifications)
        ivNotifications.setImageResource(R.drawable.ic_notification)

        val tvMyC4P = findViewById<TextView>(R.id.tvMyC4P)
        tvMyC4P.setTextColor(ContextCompat.getColor(this, R.color.white))
        val ivMyC4P = findViewById<ImageView>(R.id.ivMyC4P)
        ivMyC4P.setImageResource(R.drawable.ic_c4p_mono)
    }

    private fun tabHomeOn() {
        val tvHome = findViewById<TextView>(R.id.tvHome)
        tvHome.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivHome = findViewById<ImageView>(R.id.ivHome)
        ivHome.setImageResource(R.drawable.ic_home_selected)

        // Home and My C4P use a white status bar; the other four tabs use red.
        changeStatusBarColorWhite()
    }

    private fun tabFundraisersOn() {
        val tvFundraisers = findViewById<TextView>(R.id.tvFundraisers)
        tvFundraisers.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivFundraisers = findViewById<ImageView>(R.id.ivFundraisers)
        ivFundraisers.setImageResource(R.drawable.ic_fundraiser_selected)

        changeStatusBarColorRed()
    }

    private fun tabDealsOn() {
        val tvDeal = findViewById<TextView>(R.id.tvDeals)
        tvDeal.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivDeal = findViewById<ImageView>(R.id.ivDeals)
        ivDeal.setImageResource(R.drawable.ic_deals_on)

        changeStatusBarColorRed()
    }

    private fun tabFavouritesOn() {
        val tvFav = findViewById<TextView>(R.id.tvFavourite)
        tvFav.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivFav = findViewById<ImageView>(R.id.ivFavourites)
        ivFav.setImageResource(R.drawable.ic_fav_selected)

        changeStatusBarColorRed()
    }

    private fun tabNotificationsOn() {
        val tvNotifications = findViewById<TextView>(R.id.tvNotifications)
        tvNotifications.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivNotifications = findViewById<ImageView>(R.id.ivNotifications)
        ivNotifications.setImageResource(R.drawable.ic_notifications_on)

        changeStatusBarColorRed()
    }

    private fun tabC4pOn() {
        val tvMyC4P = findViewById<TextView>(R.id.tvMyC4P)
        tvMyC4P.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

        val ivMyC4P = findViewById<ImageView>(R.id.ivMyC4P)
        ivMyC4P.setImageResource(R.drawable.ic_c4p_selected)

        changeStatusBarColorWhite()
    }

    override fun onBackPressed() {
        // Back from Home closes the screen; from any other tab it switches to Home first. The
        // super call is not made, so fragment back-stack entries are not popped here.
        if (tabIndex == TAB_HOME) {
            finish()
        } else {
            findViewById<LinearLayout>(R.id.lnHome).callOnClick()
        }
    }

    override fun onClickFundraisers() {
        // Runs after the click, so setCurrentPage reaches the instance that
        // showFundraisersFragment may just have replaced.
        findViewById<LinearLayout>(R.id.lnFundraisers).callOnClick()
        fundraisersFragment.setCurrentPage()
    }

    override fun onClickDeals() {
        findViewById<LinearLayout>(R.id.lnDeals).callOnClick()
    }

    override fun onGoFundraiser() {
        // After 400 ms, performClick runs the fundraisers listener and, unlike callOnClick, also
        // plays the click sound and sends the accessibility event.
        Handler().postDelayed({
            findViewById<LinearLayout>(R.id.lnFundraisers).performClick()
        }, 400L)
    }

    override fun onBrowseFundraisers() {
        onGoFundraiser()
    }

    override fun onBrowseDeals() {
        Handler().postDelayed({
            findViewById<LinearLayout>(R.id.lnDeals).callOnClick()
        }, 400L)
    }

    private fun updateNotificationNumber(count: Int) {
        // Example: 0 hides the badge, 42 shows "42", and 150 shows "99+". The text is set even
        // when the badge is hidden.
        findViewById<CardView>(R.id.groupNotificationsNumber).visibility = if (count > 0) View.VISIBLE else View.GONE
        if (count < 100) {
            findViewById<TextView>(R.id.tvNotificationsNumber).text = count.toString()
        } else {
            findViewById<TextView>(R.id.tvNotificationsNumber).text = "99+"
        }
    }

    fun refreshNotificationsNumber() {
        // Guests get 0 at once; logged-in users go through the debounced subject.
        if (GlobalStorage.profile == null) {
            updateNotificationNumber(0)
        } else {
            refreshNotificationsNumberPS.onNext(Unit)
        }
    }

    private fun updatePoints() {
        supportFragmentManager.fragments.forEach {
            (it as? HomeChildFragment)?.updatePoints(
                GlobalStorage.myPoints?.available_point?.toInt() ?: 0
            )
        }
    }

    override fun cancelLogin() {
        super.cancelLogin()
        // Clearing the pending tab means a later login will not jump to a tab the user gave up on.
        waitingForLoginTabIndex = null
    }

    override fun goFundraiser() {
        onBrowseFundraisers()
    }

    fun requestLocationIfNeeded(notified: Boolean = true) {
        // Age of the stored fix in whole seconds. Example: a fix from 20 minutes ago gives 1200,
        // which is over 900, so a new fix is requested; exactly 900 is still treated as fresh.
        val time = (Date().time - GlobalStorage.currentUserLocation.createdAt)/1000
        Log.i("requestLocationIfNeeded", "Time = $time sec")
        if (time > 15 * 60) {
            // With notified true, the visible fragments get the stored fix at once, even a stale
            // one, before any new fix arrives.
            if (notified) {
                onUserLocationChanged()
            }
            requestLocation()
        } else {
            if (notified) {
                onUserLocationChanged()
            }
        }
    }

    override fun goDeal() {
        onClickDeals()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Each new intent delivered to this running instance opens the notifications tab; the
        // detail screen opens only when the id extra is present.
        try {
            showNotificationsFragment(intent?.getStringExtra(RemoteNotification.NOTIFICATION_ID_PARAM))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Static state shared by every instance and read or set by other screens.
     */
    companion object {
        const val TAB_HOME = 0
        const val TAB_NOTIFICATION = 4

        var isCreated = false

        /**
         * Set elsewhere and consumed once in onResume.
         */
        var needGoToMyFundraiser = false

        /**
         * Null until the first tab is shown, then one of 0 to 5.
         */
        var tabIndex: Int? = null

        val TAB_INDEX_PARAM = "TAB_INDEX"

        /**
         * Read and reset to true in onStart, so setting it false skips the permission check on the
         * next start only.
         */
        var recheckLocation = true
    }
}
