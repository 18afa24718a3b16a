/*
 * Drives the fundraiser wizard's payment page under Robolectric, against a stub backend started
 * once for the whole class. openPage hosts the fragment in a bare FragmentActivity. idle pumps the
 * main looper until a condition holds, because settings and account results arrive asynchronously.
 * The first test walks the Next button's enable rule through the goal, tax-choice and identifier
 * inputs. The second signs up a fresh user, follows the connect button into the connect activity,
 * feeds its web view a foreign redirect and then a matching one, and relays the result back to the
 * host. tearDown clears the wizard cache, the stored profile and Koin.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import kotlinx.android.synthetic.main.fragment_payment_information.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The create wizard's payment page: the goal, tax and employer-id rule that enables Next, and the
 * Stripe Connect flow up to the OAuth page, whose redirect the test plays.
 */
@RunWith(RobolectricTestRunner::class)
class FundraiserPaymentInformationTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    @After
    fun tearDown() {
        // CreateFundraiserCache is a shared singleton that the page writes its type, tax choice
        // and account into, so it is reset after every test to keep one test's choices out of the
        // next.
        CreateFundraiserCache.reset()
        GlobalStorage.profile = null
        // stopKoin discards the dependency container, so none of this test's instances carry into
        // the next test.
        stopKoin()
    }

    private fun openPage(): Pair<FragmentActivity, FundraiserPaymentInformationFragment> {
        // setup() takes the activity through create, start and resume, so the fragment is added to
        // a live host; the app theme is applied before the fragment inflates its layout.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val page = FundraiserPaymentInformationFragment.newInstance()
        // commitNow adds the page synchronously, so its views exist by the time openPage returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return host to page
    }

    /**
     * Polls until the condition is true or 10,000 ms of wall-clock time pass, and never fails on
     * timeout, so the assertion that follows reports the failure; each round runs all queued
     * main-looper tasks, then sleeps 5 ms so background threads can post their results.
     */
    private fun idle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun nextNeedsAGoalATaxChoiceAndAnEmployerIdWhenTaxDeductible() {
        // The cached type is set before the page opens; for a charity, the stub settings yield the
        // 3% fee that the idle loop waits for.
        CreateFundraiserCache.data.type = "CHARITY"
        val (_, page) = openPage()
        // the charity's fee arrives with the settings
        idle { page.tvFee.text == "3%" }
        assertEquals("3%", page.tvFee.text)

        // Trace: a goal of 500 alone leaves Next disabled, and Yes then also needs the identifier;
        // a goal of 0 or "." disables it again, and choosing No drops the identifier rule and
        // records taxDeductible as false in the cache.
        page.etDonationGoal.setText("500")
        assertFalse(page.btnNext.isClickable)
        page.lnYes.performClick()
        assertFalse(page.btnNext.isClickable)
        page.etIdentifierNumber.setText("12-3456789")
        assertTrue(page.btnNext.isClickable)
        page.etDonationGoal.setText("0")
        assertFalse(page.btnNext.isClickable)
        page.etDonationGoal.setText(".")
        assertFalse(page.btnNext.isClickable)
        page.etDonationGoal.setText("500")
        page.lnNo.performClick()
        assertTrue(page.btnNext.isClickable)
        assertEquals(false, CreateFundraiserCache.data.taxDeductible)
    }

    @Test
    fun stripeConnectLinksTheAccountTheOAuthCodeNames() {
        // The repository comes from the running Koin container; a nanoTime-based address keeps
        // account creation from colliding with accounts made earlier on the shared backend.
        val repository: Repository = KoinContextHandler.get().get()
        val email = "maker${System.nanoTime()}@example.org"
        // Each call is awaited, so the token is saved and the profile is loaded before the page
        // opens.
        val created = repository.createAccount("Ada", "Lane", email, null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        repository.getProfile().await()
        val (host, page) = openPage()

        page.btnStripeConnect.performClick()
        // The started activity may only be recorded after the click's asynchronous work, so the
        // loop keeps the first non-null request it finds and polls until one appears.
        var request = shadowOf(host).nextStartedActivityForResult
        idle { request = request ?: shadowOf(host).nextStartedActivityForResult; request != null }
        // The connect activity is built from the very intent the host started, so it receives the
        // same extras as in the app.
        val connect = Robolectric.buildActivity(StripeConnectActivity::class.java, request!!.intent).setup().get()
        val webView = connect.findViewById<WebView>(R.id.webView)
        val authorize = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("ca_stub", authorize.getQueryParameter("client_id"))
        assertTrue(authorize.toString().contains("&stripe_user[email]=${Uri.encode(email)}"))

        // a page whose state is not ours is ignored; the redirect with our state hands back the code
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://return.example/?state=other&code=ac_bad")
        assertFalse(connect.isFinishing)
        // The state sent in the authorize URL is what tells the real redirect from a foreign one;
        // it is URL-encoded so it comes back intact in the query.
        val state = authorize.getQueryParameter("state")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://return.example/?state=${Uri.encode(state)}&code=ac_good")
        assertTrue(connect.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)

        // Robolectric does not route activity results by itself, so the connect activity's result
        // intent is handed to the host by hand before the test waits for the bank-info view.
        shadowOf(host).receiveResult(request!!.intent, Activity.RESULT_OK, shadowOf(connect).resultIntent)
        idle { page.viewBankInfo.visibility == View.VISIBLE }
        assertEquals(email, page.stripeEmail.text.toString())
        assertEquals(email, CreateFundraiserCache.data.stripeAccount!!.email)
    }
}
