/*
 * Drives the My donations and savings screen under Robolectric against StubBackend and checks what
 * its two lists show. Each test signs in, creates donations or claimed deals through the
 * Koin-provided Repository, loads points, builds MyDonationAndSavingActivity, and reads row texts
 * out of the ViewPager's fragments. The helpers must run in order: open loads points before the
 * activity exists, and page waits for the pager's adapter before asking it for a fragment. The
 * server starts once for the class, and tearDown clears the shared GlobalStorage fields and stops
 * Koin so no profile, points or context carry into the next test.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.fragment.deals.BusinessFragment
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment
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

/** My donations and My savings: the two lists of the signed-in user's donations and claimed deals. */
@RunWith(RobolectricTestRunner::class)
class MyDonationsAndSavingsTest {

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

    /**
     * Looked up on every call from whichever Koin context is current, because tearDown stops the
     * context after each test.
     */
    private fun repository() = KoinContextHandler.get().get<Repository>()

    /** A signed-in user with profile and points loaded, as the launcher leaves them. */
    private fun signIn() {
        StubBackend.signUp()
        // Awaited so the profile is loaded before any screen is built.
        repository().getProfile().await()
    }

    /** Donates [amount] to [fundraiser] with a new card or bank account, as the donate screen does once paid. */
    private fun donate(fundraiser: String, amount: Long, type: String = "CARD", public: Boolean = true) {
        // The token carries System.nanoTime so every donation registers a distinct payment method;
        // `data!!` throws if the response has no body data, and only the new method's id is kept.
        val method = repository().donatePaymentMethod(DonatePaymentRequest(type, "tok_${System.nanoTime()}", false)).await().data!!.id
        repository().donationCard(DonationCardRequest(amount, public, fundraiser, "", method)).await()
    }

    private fun open(): MyDonationAndSavingActivity {
        // Points are fetched before the activity is built so they are already in place when it is
        // created.
        repository().getMyPoints().await()
        return Robolectric.buildActivity(MyDonationAndSavingActivity::class.java).setup().get()
    }

    private fun MyDonationAndSavingActivity.page(tab: Int): View {
        // takeIf yields null while the pager has no adapter, so the wait ends only once the
        // adapter is set.
        val pager = idleUntil { findViewById<ViewPager>(R.id.vpMyDonationsAndSavings).takeIf { it.adapter != null } }
        // instantiateItem hands back the fragment for that tab, and requireView throws if the
        // fragment has no view yet.
        return (pager.adapter!!.instantiateItem(pager, tab) as MyDonationAndSavingFragment).requireView()
    }

    /** The texts of [ids] in each row of the page of [tab] that holds the first of them. */
    private fun MyDonationAndSavingActivity.rows(tab: Int, vararg ids: Int): List<List<String>> {
        val list = page(tab).findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings)
        // A RecyclerView creates no children until it is laid out, so a fixed 480 by 4000 layout
        // binds the rows; the large height lets every row fit at once.
        list.measure(0, 0); list.layout(0, 0, 480, 4000)
        // Only rows whose first id is present and visible are kept, so the first id picks the row
        // kind: list items with tvFundTitle, or the totals row with tvTotalAmountDonated; any
        // later id missing from a kept row throws.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(ids[0])?.visibility == View.VISIBLE }
            .map { row -> ids.map { row.findViewById<TextView>(it).text.toString() } }
    }

    @Test
    fun donationsAndClaimedDealsAreListedWithTheirTotals() {
        signIn()
        // A 25 card donation, which yields 25 points at one point per dollar.
        donate("fund-2", 25)
        // a deal claimed and redeemed: its saving counts
        val coupon = repository().claimDeal("deal-1", ClaimDataRequest("loc-1a")).await().data!!
        repository().postRedeem(coupon.id!!).await()
        val screen = open()

        // Waits until the donations page has at least one bound item row.
        val donations = idleUntil { screen.rows(0, R.id.tvFundTitle, R.id.tvDes, R.id.tvDonationAmount, R.id.tvDisplayName).takeIf { it.isNotEmpty() } }
        assertEquals(listOf(listOf("Eastside Food Pantry", "Feed the Eastside", "$25", "Ada Lane")), donations)
        // The totals row holds the donated amount and then the points earned.
        assertEquals(listOf(listOf("$25", "25")), screen.rows(0, R.id.tvTotalAmountDonated, R.id.tvTotalPointsEarned))

        // Selecting the second tab shows the savings page.
        screen.findViewById<TabLayout>(R.id.tlMyDonationSavings).getTabAt(1)!!.select()
        val savings = idleUntil { screen.rows(1, R.id.tvBusinessesName, R.id.tvFundTitle, R.id.tvPointClaimed, R.id.tvAmountSaved).takeIf { it.isNotEmpty() } }
        assertEquals(listOf(listOf("Maple Street Cafe", "Free pastry with any coffee", " 5 points", "$4.50")), savings)
        // On the savings page the same two total views hold points claimed first and amount saved
        // second, so the order is swapped from the donations page.
        assertEquals(listOf(listOf("5", "$4.50")), screen.rows(1, R.id.tvTotalAmountDonated, R.id.tvTotalPointsEarned))
    }

    @Test
    fun donationRowsFollowTheFundraisersTypeAndThePaymentsStatus() {
        signIn()
        // A private card donation, a public card donation and a bank-account donation, one to each
        // of three fundraisers of different types.
        donate("fund-1", 10, public = false)
        donate("fund-3", 20)
        donate("fund-4", 30, type = "BANK_ACCOUNT")
        val screen = open()
        val list = screen.page(0).findViewById<RecyclerView>(R.id.rvMyDonationsAndSavings)
        // Waits until all three donation rows are bound.
        idleUntil { screen.rows(0, R.id.tvFundType).takeIf { it.size == 3 } }
        // Returns null unless both the view and its parent are visible, so a null in the expected
        // map means that field is hidden in that row.
        fun View.shown(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE && (it.parent as View).visibility == View.VISIBLE }?.text?.toString()
        // Rows are keyed by fundraiser type; associate keeps the last row for a repeated key,
        // which cannot happen here since the three types differ.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvFundType) != null }
            .associate { row -> row.shown(R.id.tvFundType) to listOf(row.shown(R.id.tvFundTitle), row.shown(R.id.tvDes), row.shown(R.id.tvDisplayName), row.shown(R.id.tvStatus)) }
        assertEquals(mapOf(
            "CHURCH" to listOf("St. Mark's Parish", "New roof for St. Mark's", "Ada Lane", "Pending"),
            "SCHOOL" to listOf("Lincoln Elementary art room", "Austin ISD - Lincoln Elementary - PTA", "Ada Lane", null),
            "INDIVIDUAL" to listOf("Help Maya walk again", null, screen.getString(R.string.name_anonymous), null)), rows)
        // the pending bank payment is not yet counted
        assertEquals(listOf(listOf("$30", "30")), screen.rows(0, R.id.tvTotalAmountDonated, R.id.tvTotalPointsEarned))
    }

    @Test
    fun emptyListsOfferToBrowseFundraisersAndDeals() {
        signIn()
        repository().getMyPoints().await()
        // HomeActivity is built first so it is still there when the browse link finishes My
        // donations and savings.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single throws unless exactly one visible HomeChildFragment exists, so this also proves
        // only one tab is showing.
        fun shownTab() = home.supportFragmentManager.fragments.single { !it.isHidden && it is HomeChildFragment }

        for ((tab, browse) in listOf(0 to R.id.lnBrowseFundraiser, 1 to R.id.lnBrowseDeal)) {
            // A fresh screen is built on each pass because the browse click finishes the previous
            // one.
            val screen = open()
            // Called first only to wait until the pager has its adapter before the tab is
            // selected.
            screen.page(tab)
            screen.findViewById<TabLayout>(R.id.tlMyDonationSavings).getTabAt(tab)!!.select()
            val empty = if (tab == 0) R.id.lnNoDonation else R.id.lnNoSaving
            idleUntil { screen.page(tab).findViewById<View>(empty).takeIf { it.visibility == View.VISIBLE } }
            screen.page(tab).findViewById<View>(browse).performClick()
            assertTrue(screen.isFinishing)
            // Advances the main looper by a second of clock time so that work posted after the
            // click can run before home is inspected.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            assertEquals(if (tab == 0) FundraisersFragment::class.java else BusinessFragment::class.java, shownTab().javaClass)
        }
    }
}
