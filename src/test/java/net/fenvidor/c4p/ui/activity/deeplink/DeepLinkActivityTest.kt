/*
 * Checks how DeepLinkActivity routes incoming VIEW links, resolving each link through the package
 * manager so the manifest's intent filter is tested too. A referral link is followed screen by
 * screen through Splash and Startup into account creation, and its code must reach UserPrefs and
 * the form's code field. The second test covers the app's own scheme, a link without a code, and a
 * link that arrives while a signed-out StartupActivity is paused. The isCreated flags are cleared
 * before and after each test, so every test begins with the app not running.
 */
package net.fenvidor.c4p.ui.activity.deeplink

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_InforActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** Deep links: the referral link keeps its `ref` and opens account creation; the app's own link opens the app. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkActivityTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    @Before
    @After
    fun appNotRunning() {
        SplashActivity.isCreated = false
        StartupActivity.isCreated = false
        HomeActivity.isCreated = false
    }

    @After
    fun tearDown() = stopKoin()

    /** Opens [link] as Android does for a VIEW intent the manifest routes to DeepLinkActivity. */
    private fun open(link: String): DeepLinkActivity {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The !! fails the test when no activity matches the link, and the assertion checks that
        // the match is DeepLinkActivity.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo.name
        assertEquals(DeepLinkActivity::class.java.name, target)
        // setup runs the activity from create through resume with the VIEW intent as its launch
        // intent.
        return Robolectric.buildActivity(DeepLinkActivity::class.java, view).setup().get()
    }

    /** The screens started since the last call, but for the link screen itself (Robolectric records its launch beside a running screen). */
    private fun opened(): List<String> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .map { it.component!!.className }.filter { it != DeepLinkActivity::class.java.name }.toList()

    @Test
    fun referralLinkKeepsTheCodeAndOpensCreateAccount() {
        val link = open("https://link.fundapp.example/invite?ref=RF42XY")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, link.nextStarted()).setup().get()
        // The link screen finishes after handing off to Splash.
        assertTrue(link.isFinishing)
        val startup = Robolectric.buildActivity(StartupActivity::class.java, splash.nextStarted()).setup().get()
        val create = startup.nextStarted()
        assertEquals(CreateAccount_InforActivity::class.java.name, create.component!!.className)
        // The code is read back from UserPrefs, where the link screen kept it.
        assertEquals("RF42XY", UserPrefs.getCreateAccountRefCode())
        val form = Robolectric.buildActivity(CreateAccount_InforActivity::class.java, create).setup().get()
        assertEquals("RF42XY", form.findViewById<EditText>(R.id.edCode).text.toString())
    }

    @Test
    fun appLinkLinkWithoutRefAndARunningApp() {
        // the app's own open link starts the app, with no account creation
        val open = open("c4p://open?action=open")
        val splash = open.nextStarted()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // A missing extra also reads as false, so this holds whether the extra is absent or set to
        // false.
        assertFalse(splash.getBooleanExtra(SplashActivity.SHOW_CREATE_ACCOUNT_PARAM, false))
        assertTrue(open.isFinishing)

        // a link without a referral code opens nothing and keeps none
        val plain = open("https://link.fundapp.example/invite?campaign=spring")
        assertTrue(plain.isFinishing)
        // An empty list means nothing was started apart from the link screen itself.
        assertEquals(listOf<String>(), opened())
        // Neither link opened so far in this test has kept a code.
        assertNull(UserPrefs.getCreateAccountRefCode())

        // while the app runs signed out, the code is kept and the screen that resumes next opens account creation
        val landing = Robolectric.buildActivity(StartupActivity::class.java).setup()
        // Startup is paused so that its later resume is the moment it acts on the kept code.
        landing.pause()
        val running = open("https://link.fundapp.example/invite?ref=RUN7")
        assertTrue(running.isFinishing)
        // While the app runs, the link screen starts nothing and only keeps the code.
        assertEquals(listOf<String>(), opened())
        assertEquals("RUN7", UserPrefs.getCreateAccountRefCode())
        landing.resume()
        // Once resumed, Startup starts account creation for the kept code.
        assertEquals(CreateAccount_InforActivity::class.java.name, landing.get().nextStarted().component!!.className)
    }
}
