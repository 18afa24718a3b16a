/*
 * Launches SplashActivity with the manifest's launch intent and checks where it routes. A guest
 * goes to StartupActivity, a signed-in user goes to HomeActivity on the home tab, and a refused
 * version call gives the default error alert. The API host comes from the c4p.api.host system
 * property. One test points it at a path with no API, and tearDown restores it to the shared
 * server.
 */
package net.fenvidor.c4p.ui.activity.init

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.fragment.home.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start job: the launcher, SplashActivity, routes a guest, a signed-in user and a refused API version. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        // Without this, the bad host set by the refused-version test would carry into later tests.
        System.setProperty("c4p.api.host", server.baseUrl)
        stopKoin()
    }

    /** Launches the manifest's launcher as Android does and runs the main looper until it opens a screen. */
    private fun launch(): Pair<SplashActivity, Intent?> {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Routing waits for server replies on other threads, so the loop polls for up to 10
        // seconds of wall time. Each round drains the main looper and returns on the first started
        // activity. It stops early once a dialog shows and otherwise gives a null intent on
        // timeout.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return splash to it }
            if (ShadowDialog.getLatestDialog()?.isShowing == true) break
            // The pause lets background replies arrive before the next idle.
            Thread.sleep(10)
        }
        return splash to null
    }

    @Test
    fun guestLandsOnStartup() {
        val (splash, next) = launch()
        assertEquals(StartupActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun signedInUserLandsOnTheHomeTab() {
        // an account made and verified through the backend stand-in, signed in as the sign-up screen leaves it
        StubBackend.signUp()

        val (_, next) = launch()
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        // Built from the intent the splash started, so that intent decides the opening tab.
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HomeActivity.TAB_HOME, HomeActivity.tabIndex)
        val shown = home.supportFragmentManager.fragments.filter { !it.isHidden }
        // Exactly one visible fragment, and it must be the home fragment.
        assertTrue(shown.single() is HomeFragment)
    }

    @Test
    fun refusedApiVersionShowsTheErrorAlert() {
        // A saved token sends the splash down the signed-in path, which asks for the API version.
        UserPrefs.saveAccessToken("a-session")
        // the backend refuses the version call (no such API under this path): the version is false
        System.setProperty("c4p.api.host", server.baseUrl + "v0/")

        val (splash, next) = launch()
        assertNull(next)
        val alert = ShadowDialog.getLatestDialog()!!
        assertTrue(alert.isShowing)
        assertEquals(splash.getString(R.string.default_error), alert.findViewById<TextView>(R.id.tvString).text.toString())
    }
}
