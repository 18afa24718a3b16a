/*
 * Opens the home screen's last tab, the account menu, as a signed-up user, as a fundraiser
 * participant and as a guest. It checks where each row leads, the referral id label and its copy
 * to the clipboard, the points shown, and the web pages with their WebView client. myC4p picks the
 * tab, idles half a second, and then confirms SettingFragment is the one visible
 * HomeChildFragment. Every row click is checked at once with nextStarted, so clicks and checks
 * must alternate. Each test ends by clearing the profile and points and stopping Koin.
 */
package net.fenvidor.c4p.ui.fragment.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.WebActivity
import net.fenvidor.c4p.ui.activity.delete_account.DeleteAccountActivity
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsActivity
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationAndSavingActivity
import net.fenvidor.c4p.ui.activity.point.EarnPointsActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.activity.profile.ChangePassword_PassActivity
import net.fenvidor.c4p.ui.activity.profile.ProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** My C4P, the account menu of the home screen's last tab: its rows, the referral id and the web pages. */
@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        stopKoin()
    }

    /** The home screen with its My C4P tab chosen. */
    private fun myC4p(): HomeActivity {
        // Built with no intent, so any sign-up or profile load must come before this call for the
        // menu to show an account.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.lnMyC4p).performClick()
        // the tab tells the fragment it shows half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // single fails unless exactly one HomeChildFragment is visible, so this also proves the
        // other tabs are hidden.
        assertTrue(home.supportFragmentManager.fragments.single { !it.isHidden && it is HomeChildFragment } is SettingFragment)
        return home
    }

    @Test
    fun menuOpensEachAccountScreenCopiesTheIdAndShowsTheWebPages() {
        StubBackend.signUp()
        // Loaded before the screen is built, so GlobalStorage.profile holds the referral code
        // compared below.
        KoinContextHandler.get().get<Repository>().getProfile().await()
        val refCode = GlobalStorage.profile!!.refCode!!
        val home = myC4p()
        assertEquals("Ada Lane", home.findViewById<TextView>(R.id.tvName).text.toString())
        // The title is found by its TITLE tag and reads id_code1, a colon and the code; a
        // participant sees id_code2 instead.
        val idLabel = home.findViewById<View>(R.id.lbCopyID).findViewWithTag<TextView>("TITLE")
        assertEquals(home.getString(R.string.id_code1) + ": " + refCode, idLabel.text.toString())

        // Clicks one row and takes the intent it started, so each row is paired with what it
        // opened.
        fun opened(row: Int): Intent {
            home.findViewById<View>(row).performClick()
            return home.nextStarted()
        }
        // Keyed by view: two rows lead to ProfileActivity and two to the points history.
        val screens = mapOf(R.id.lnPersonalDetails to ProfileActivity::class.java, R.id.ivAvatar to ProfileActivity::class.java,
            R.id.lnMyFundraisersItem to MyFundraisersActivity::class.java, R.id.lnMyCoupons to MyCouponsActivity::class.java,
            R.id.lnMyPoints to MyPointsHistoryActivity::class.java, R.id.lnMyPoint to MyPointsHistoryActivity::class.java,
            R.id.lnMySavings to MyDonationAndSavingActivity::class.java, R.id.lnEarnPoints to EarnPointsActivity::class.java,
            R.id.lnChangePass to ChangePassword_PassActivity::class.java, R.id.rlDeleteAccount to DeleteAccountActivity::class.java)
        for ((row, screen) in screens) assertEquals(screen.name, opened(row).component!!.className)
        val refer = opened(R.id.lbReferFriend)
        assertEquals(EarnPointsActivity::class.java.name, refer.component!!.className)
        // Refer a friend opens the earn-points screen with ONLY_REFER_FRIEND set.
        assertTrue(refer.getBooleanExtra("ONLY_REFER_FRIEND", false))

        home.findViewById<View>(R.id.lbCopyID).performClick()
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the bare code, without the label's prefix.
        assertEquals(refCode, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Each page is built as a WebActivity from the intent its row started, and the WebView
        // shadow records the last URL loaded.
        val pages = listOf(R.id.lnHowItWorks, R.id.lnAboutUs, R.id.lnTermsConditions, R.id.lnPrivacy).map { row ->
            val page = Robolectric.buildActivity(WebActivity::class.java, opened(row)).setup().get()
            shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        }
        // Compared past the last slash, so the base address is left out. About us is the
        // how-it-works page with an about anchor, and all four URLs carry isMobile=true.
        assertEquals(listOf("how-it-works?isMobile=true", "how-it-works?isMobile=true#about", "terms-and-conditions?isMobile=true",
            "privacy-policy?isMobile=true"), pages.map { it.substringAfterLast('/') })
    }

    @Test
    fun guestMenuIsDimmedWithOnlyTheLoginAndThePagesAtHand() {
        val home = myC4p()
        // For a guest, the avatar and the id label are gone and the login row shows.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.flAvatar, R.id.lbCopyID, R.id.lnLogin).map { home.findViewById<View>(it).visibility })
        val rows = home.findViewById<ViewGroup>(R.id.lnContent).children.toList()
        // Full alpha marks the four web-page rows as usable; every other row is dimmed to 0.6.
        assertEquals(listOf(R.id.lnHowItWorks, R.id.lnAboutUs, R.id.lnTermsConditions, R.id.lnPrivacy), rows.filter { it.alpha == 1f }.map { it.id })
        assertTrue(rows.filter { it.alpha != 1f }.all { it.alpha == 0.6f })

        // A dimmed row's click starts nothing, so the next started intent belongs to the privacy
        // row.
        home.findViewById<View>(R.id.lnMySavings).performClick()
        home.findViewById<View>(R.id.lnPrivacy).performClick()
        assertEquals(WebActivity::class.java.name, home.nextStarted().component!!.className)
        home.findViewById<View>(R.id.lnLoginCreate).performClick()
        assertEquals(LoginWithFBGoogleActivity::class.java.name, home.nextStarted().component!!.className)
        // isBackToSetting is static and set by the login row, so it is set back to false for later
        // tests.
        assertTrue(LoginWithFBGoogleActivity.isBackToSetting)
        LoginWithFBGoogleActivity.isBackToSetting = false
    }

    @Test
    fun participantsIdLabelAndAvailablePointsShow() {
        StubBackend.signUp()
        val repository = KoinContextHandler.get().get<Repository>()
        // Joining a fundraiser makes this user a participant, which switches the id label to
        // id_code2.
        repository.postJoinFundraiser("fund-1").await()
        repository.getProfile().await()
        val home = myC4p()
        val idLabel = home.findViewById<View>(R.id.lbCopyID).findViewWithTag<TextView>("TITLE")
        assertEquals(home.getString(R.string.id_code2) + ": " + GlobalStorage.profile!!.refCode, idLabel.text.toString())
        // Waits until the points are in GlobalStorage. available_point is shown as a whole number,
        // so a value of 10.0 reads 10.
        val points = idleUntil { GlobalStorage.myPoints }
        assertTrue(points.available_point!! > 0)
        assertEquals(points.available_point!!.toInt().toString(), home.findViewById<TextView>(R.id.tvEarnPoints).text.toString())
    }

    @Test
    fun webPageShowsAfterItsFirstLoadAndHandsOnlyMailLinksOn() {
        val home = myC4p()
        home.findViewById<View>(R.id.lnTermsConditions).performClick()
        val page = Robolectric.buildActivity(WebActivity::class.java, home.nextStarted()).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)
        // The WebView stays invisible until the client's onPageFinished. Robolectric loads no
        // page, so the test calls it itself.
        assertEquals(View.INVISIBLE, web.visibility)
        val client = shadowOf(web).webViewClient
        while (shadowOf(page).nextStartedActivity != null) Unit // what home started meanwhile (a permission request)
        client.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressBar).visibility)

        // True means the client has handled the URL; for an ordinary link it starts nothing, so
        // the page stays where it is.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
        assertEquals(null, shadowOf(page).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@webapp.example"))
        // The mailto link starts a chooser whose EXTRA_INTENT is a SENDTO intent for the same
        // address.
        val mail = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:help@webapp.example", mail.action to mail.dataString)
    }
}
