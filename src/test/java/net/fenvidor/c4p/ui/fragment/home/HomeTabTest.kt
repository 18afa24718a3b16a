/*
 * Drives the home screen under Robolectric against a server started once for the class, along
 * three starting paths. The first is a signed-up user who answers the zip prompt. The second is a
 * guest whose location permission is already granted and who gets one GPS fix. The third is a
 * guest who refuses the permission. Each test builds its activities itself and waits on the view
 * tree, reading a whole row through texts. freshStart resets the location recheck flag, open
 * permission requests and the queue of started activities before a test. tearDown clears the
 * shared GlobalStorage fields and stops Koin after it, so no test inherits another's session,
 * points or location.
 */
package net.fenvidor.c4p.ui.fragment.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.karumi.dexter.DexterActivity
import android.location.Address
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import androidx.recyclerview.widget.RecyclerView
import android.location.Geocoder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.forgetPendingPermissionRequests
import net.fenvidor.c4p.data.local.AppLocation
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.WebActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import net.fenvidor.c4p.data.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home tab: the zip prompt, nearby fundraisers and businesses, points and its links. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {

    companion object {
        /**
         * Shared by every test in the class; startServer fills it once, before the first test
         * runs.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @Before
    fun freshStart() {
        // as in a new process: a location check on start, and no permission request still open
        HomeActivity.recheckLocation = true
        forgetPendingPermissionRequests()
        // Intents queued by an earlier test would otherwise be the first thing nextStarted or
        // nextStartedActivity hands back.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        // Null coordinates with a createdAt of 0, unlike the positive createdAt a refusal leaves,
        // so the next test starts with no recorded location result.
        GlobalStorage.currentUserLocation = AppLocation(null, null, 0)
        GlobalStorage.acceptPermissionLocation = false
        // Koin's context is global and outlives each test's application, so it is stopped here to
        // let the next test start a fresh one.
        stopKoin()
    }

    /** Signs up and starts the app from its launcher as Android does, up to the home screen. */
    private fun startHome(): HomeActivity {
        // Sign-up comes before the splash is built, so the launch runs for an account that exists
        // on the server.
        StubBackend.signUp()
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent is resolved from the manifest, so the splash is reached the way a
        // tap on the icon reaches it; setup takes it through create, start and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The home screen is built from the intent the splash started, so it gets whatever extras
        // the splash put there.
        return Robolectric.buildActivity(HomeActivity::class.java, splash.nextStarted()).setup().get()
    }

    /**
     * Collects the text of every TextView under view, depth first and in layout order, so a whole
     * row can be checked with in. A lone TextView gives a one-element list, and any other leaf
     * gives an empty one. For example, a row holding a title and a nested layout with two labels
     * gives three strings.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun zipPromptThenNearbyFundraisersPointsAndLinks() {
        val home = startHome()
        // The zip dialog is recognised by holding etZipCode and by still showing; the last such
        // dialog is taken if more than one was shown.
        val prompt = waitFor { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.etZipCode) != null } }
        // behind the prompt, the tab's first load (no zip code yet) ends before the prompt is answered
        val list = home.findViewById<RecyclerView>(R.id.rvFundraisers)
        // The first row already names a fundraiser before any zip is entered, so the tab's first
        // load does not wait on the prompt.
        waitFor { list.getChildAt(0)?.let { texts(it) }?.takeIf { "Clean up Shoal Creek" in it } }
        val zip = prompt.findViewById<EditText>(R.id.etZipCode)
        val submit = prompt.findViewById<View>(R.id.btnSubmit)
        // only five digits enable the submit button
        for (bad in listOf("7874", "787a5")) {
            zip.setText(bad)
            assertFalse(bad, submit.isEnabled)
        }
        zip.setText("78745")
        assertTrue(submit.isEnabled)
        submit.performClick()

        // The answer is kept on the profile, and the list's first row then changes from the
        // zip-less load, which shows the list was reloaded by this zip.
        waitFor { GlobalStorage.profile?.zipCode?.takeIf { it == "78745" } }
        waitFor { list.getChildAt(0)?.let { texts(it) }?.takeIf { "Lincoln Elementary art room" in it } }
        assertEquals(home.getString(R.string.fundraisers_near_you), home.findViewById<TextView>(R.id.tvFundraisersNearYou).text.toString())
        // The points field is read only once it is neither empty nor 0, so the values it may hold
        // before the points load are skipped; the new account then shows 10.
        assertEquals("10", waitFor { home.findViewById<TextView>(R.id.tvEarnPoints).text.toString().takeIf { it != "0" && it.isNotEmpty() } })

        // Each link is checked right after its own click, since nextStarted takes started intents
        // in order.
        home.findViewById<View>(R.id.lnCreateAFundraisers).performClick()
        assertEquals(CreateFundraiserActivity::class.java.name, home.nextStarted().component!!.className)
        home.findViewById<View>(R.id.lnPoint).performClick()
        assertEquals(MyPointsHistoryActivity::class.java.name, home.nextStarted().component!!.className)
        home.findViewById<View>(R.id.tvHowItWorks).performClick()
        val web = home.nextStarted()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("URL")!!.contains("how-it-works"))
    }

    /** The platform's geocoder, which has no data here: the place of any fix is in one postal code. */
    @Implements(Geocoder::class)
    class OnePostalCodeGeocoder {
        /**
         * Stands in for Geocoder.getFromLocation while the shadow is installed, so any coordinates
         * resolve to one address whose only set field is the postal code; latitude, longitude and
         * maxResults are ignored.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { postalCode = "78664" })
    }

    @Test
    @Config(shadows = [OnePostalCodeGeocoder::class])
    fun aGuestWithDeviceLocationGetsFundraisersByItsPostalCode() {
        val app = RuntimeEnvironment.getApplication()
        // The permission, location and the GPS provider are all set before setup, so they are the
        // state the home screen finds when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // Built without an intent and without a sign-up, so this home screen belongs to a guest.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // the permission granted before, the home screen asks for one fix
        waitFor { shadowOf(locations).locationUpdateListeners.takeIf { it.isNotEmpty() } }
        // The time is the current clock, and the coordinates only feed the distance shown, since
        // the shadow geocoder gives the same postal code for any point.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = -97.7; time = System.currentTimeMillis() })

        val list = home.findViewById<RecyclerView>(R.id.rvFundraisers)
        waitFor { list.getChildAt(0)?.let { texts(it) }?.takeIf { "New roof for St. Mark's" in it } }
        assertEquals(home.getString(R.string.fundraisers_near_you), home.findViewById<TextView>(R.id.tvFundraisersNearYou).text.toString())
        // the nearby businesses come by distance from the fix
        val nearest = waitFor { home.findViewById<RecyclerView>(R.id.rvBusinessesInDeal).getChildAt(0)?.takeIf { it.findViewById<View>(R.id.lnDistance).isShown } }
        assertNotEquals("0", nearest.findViewById<TextView>(R.id.tvDistance).text.toString())
        // a guest gets no zip prompt and no points
        assertEquals(View.GONE, home.findViewById<View>(R.id.lnPoint).visibility)
        // Only dialogs owned by this activity that are still showing count.
        assertTrue(ShadowDialog.getShownDialogs().none { it.ownerActivity == home && it.isShowing })
    }

    @Test
    fun aGuestWhoRefusesLocationGetsAllFundraisers() {
        val app = RuntimeEnvironment.getApplication()
        // No permission was granted, so the request shows up as the next activity the application
        // started.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // the permission goes through Dexter's screen, which the manifest must name
        val ask = waitFor { shadowOf(app).nextStartedActivity }
        // resolveActivity gives null when the manifest declares no matching activity, so the !!
        // fails there before the names are compared.
        assertEquals(DexterActivity::class.java.name, app.packageManager.resolveActivity(ask, 0)!!.activityInfo.name)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, ask).setup().get()
        // A denial is fed straight into Dexter's activity, which stands for the user's refusal.
        dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))

        val list = home.findViewById<RecyclerView>(R.id.rvFundraisers)
        waitFor { list.getChildAt(0)?.let { texts(it) }?.takeIf { "Clean up Shoal Creek" in it } }
        // The header switches to the not-location text, while the list shows the same first
        // fundraiser as the zip-less load in the first test.
        assertEquals(home.getString(R.string.fundraisers_near_you_not_location), home.findViewById<TextView>(R.id.tvFundraisersNearYou).text.toString())
        // the refusal counts as a fix without coordinates, so it is not asked again at once
        assertNull(GlobalStorage.currentUserLocation.latitude)
        assertTrue(GlobalStorage.currentUserLocation.createdAt > 0)
    }
}
