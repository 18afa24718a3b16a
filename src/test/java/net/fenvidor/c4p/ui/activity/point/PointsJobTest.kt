/*
 * Exercises earning points by referral and the points history under Robolectric, seeding state
 * through the Koin Repository and StubBackend sign-ups. Tests start EarnPointsActivity or
 * MyPointsHistoryActivity with setup(), read texts from their views, and open the next screen with
 * the intent the previous one launched, taken by nextStarted. History rows are read from the
 * pager's fragments after the list is laid out by hand so it binds its children. The server starts
 * once for the class, and tearDown clears the shared profile and points and stops Koin after each
 * test.
 */
package net.fenvidor.c4p.ui.activity.point

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.home.HomeActivity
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

/** Earn points by a shared referral link, and the points history of what was earned and claimed. */
@RunWith(RobolectricTestRunner::class)
class PointsJobTest {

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

    private fun repository() = KoinContextHandler.get().get<Repository>()

    /**
     * setup() takes the activity through create, start and resume; a null intent leaves
     * Robolectric's default intent in place.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Unlike the donations test this does not wait for the adapter; `adapter!!` throws if the
     * pager has none yet.
     */
    private fun MyPointsHistoryActivity.page(tab: Int) =
        (findViewById<ViewPager>(R.id.vpMyPointsHistory).adapter!!.instantiateItem(findViewById(R.id.vpMyPointsHistory), tab) as MyPointsHistoryFragment).requireView()

    /** The texts of the rows the page of [tab] shows in its list. */
    private fun MyPointsHistoryActivity.rows(tab: Int, vararg ids: Int): List<List<String>> {
        val page = page(tab)
        val list = page.findViewById<RecyclerView>(R.id.rvEarnedPoints)
        // A fixed 480 by 4000 layout makes the RecyclerView create and bind its rows, tall enough
        // for all of them.
        list.measure(0, 0); list.layout(0, 0, 480, 4000)
        // Rows are chosen by presence of the first id, not by its visibility, so the first id
        // tells earned rows from claimed rows.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(ids[0]) != null }
            .map { row -> ids.map { row.findViewById<TextView>(it).text.toString() } }
    }

    @Test
    fun friendJoiningByTheSharedLinkEarnsPointsShownInTheHistory() {
        StubBackend.signUp()
        repository().getProfile().await()
        val earn = start(EarnPointsActivity::class.java)
        // Waits until the referral text has been filled.
        idleUntil { earn.text(R.id.tvReferFriends).takeIf { it.isNotEmpty() } }
        assertEquals("Invite an unlimited number of friends with this link and when they create a GoodCause account, you both earn 10 free points!",
            earn.text(R.id.tvReferFriends))
        earn.findViewById<View>(R.id.lnShareCopy).performClick()
        // The copy button puts the link on the clipboard; the first item's text is the link
        // itself.
        val link = (earn.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(earn.text(R.id.tvLinkShare), link)

        // the friend signs up with the code from the link; five of the points go on a deal
        repository().createAccount("Bea", "Moss", "bea${System.nanoTime()}@example.org", null, "Secret123", Uri.parse(link).getQueryParameter("ref")).await()
        repository().claimDeal("deal-1", ClaimDataRequest("loc-1a")).await()

        earn.findViewById<View>(R.id.flGift).performClick()
        // The gift click started the history screen, and its intent is reused to start it here.
        val history = start(MyPointsHistoryActivity::class.java, earn.nextStarted())
        // Earned total is 20: 10 for creating the account plus 10 for the friend who joined.
        idleUntil { history.text(R.id.tvToTalPointsEarned).takeIf { it == "20" } }
        // Balance is 15: 20 earned minus the 5 claimed on the deal.
        assertEquals(listOf("15", "5"), listOf(history.text(R.id.tvPointsBalance), history.text(R.id.tvToTalPointsClaimed)))
        assertEquals(listOf(listOf("Bea Moss joined C4P thanks to you.", "+10"), listOf("Thanks for creating account.", "+10")),
            history.rows(0, R.id.tvEarnTitle, R.id.tvPointPlus))

        // Selecting the second tab shows the claimed history.
        history.findViewById<TabLayout>(R.id.tlMyPointsHistory).getTabAt(1)!!.select()
        val claimed = idleUntil { history.rows(1, R.id.tvClaimedTitle, R.id.tvClaimedPointSub).takeIf { it.isNotEmpty() } }
        assertEquals(listOf(listOf("Maple Street Cafe - Free pastry with any coffee", "-5")), claimed)
    }

    @Test
    fun shareButtonsHandOnTheLinkAndTheFundraiserRowsOpenTheFundraisersTab() {
        StubBackend.signUp()
        repository().getProfile().await()
        val link = "https://referral.example/?ref=" + GlobalStorage.profile!!.refCode
        // With ONLY_REFER_FRIEND the screen hides the donate, raise and how sections and keeps
        // only the referral text.
        val refer = start(EarnPointsActivity::class.java, Intent().putExtra(EarnPointsActivity.ONLY_REFER_FRIEND, true))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.lnDonateEarnPoint, R.id.lnHelpRaising, R.id.tvDonateEarnPoints, R.id.tvHow, R.id.tvReferFriends).map { refer.findViewById<View>(it).visibility })
        idleUntil { refer.text(R.id.tvReferFriends).takeIf { it.isNotEmpty() } }
        // Clicks a share button and returns the intent that click started.
        fun shared(button: Int): Intent {
            refer.findViewById<View>(button).performClick()
            return refer.nextStarted()
        }
        // The Facebook share is a VIEW intent whose data ends with the URL-encoded link.
        assertEquals(Intent.ACTION_VIEW, shared(R.id.ivShareFacebook).also { assertTrue(it.dataString!!.endsWith(Uri.encode(link))) }.action)
        assertEquals(link, shared(R.id.ivShareTwitter).getStringExtra("link"))
        // The email share wraps its real intent inside EXTRA_INTENT; the inner one is the mailto
        // intent.
        val email = shared(R.id.ivShareEmail).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", email.dataString)
        assertEquals(refer.getString(R.string.share_ref_message, "10", link), email.getStringExtra(Intent.EXTRA_TEXT))
        val sms = shared(R.id.ivShareMessenger)
        // The SMS share sends to smsto: with the same message as the email in its sms_body extra.
        assertEquals("smsto:" to refer.getString(R.string.share_ref_message, "10", link), sms.dataString to sms.getStringExtra("sms_body"))

        // the full screen, opened from home (with the points the launcher loads): its fundraiser rows close it and
        // switch home to the fundraisers tab
        repository().getMyPoints().await()
        // Home is started first so it is present when the earn screen closes and switches its tab.
        val home = start(HomeActivity::class.java)
        val earn = start(EarnPointsActivity::class.java)
        idleUntil { earn.text(R.id.tvDonate).takeIf { it.isNotEmpty() } }
        assertEquals("Earn 1 free point for every 1\$ donated. Each point is worth \$1 or more in savings!", earn.text(R.id.tvDonate))
        earn.findViewById<View>(R.id.lnFundaiserPoint).performClick()
        assertTrue(earn.isFinishing)
        // Advances the main looper by a second of clock time so that work posted after the click
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(home.supportFragmentManager.fragments.single { !it.isHidden && it is HomeChildFragment } is FundraisersFragment)
    }

    @Test
    fun earnedHistoryLoadsItsNextPageAndAnEmptyClaimedTabSaysSo() {
        StubBackend.signUp()
        repository().getProfile().await()
        val ref = GlobalStorage.profile!!.refCode
        // Eleven friends each sign up with this user's referral code.
        repeat(11) { repository().createAccount("Friend", "No$it", "f$it.${System.nanoTime()}@example.org", null, "Secret123", ref).await() }

        val history = start(MyPointsHistoryActivity::class.java)
        // Twelve rows means eleven referral rows plus the account's own sign-up row, each worth
        // +10.
        val earned = idleUntil { history.rows(0, R.id.tvPointPlus).takeIf { it.size == 12 } }
        assertEquals(listOf("+10"), earned.flatten().distinct())
        history.findViewById<TabLayout>(R.id.tlMyPointsHistory).getTabAt(1)!!.select()
        // With nothing claimed, the claimed page shows its empty view.
        idleUntil { history.page(1).findViewById<View>(R.id.lnNoItems).takeIf { it.visibility == View.VISIBLE } }
    }

    @Test
    fun donationAndFriendsDonationRowsNameTheFundraiser() {
        // Donates [amount] with a new card to [fundraiser], naming [participant] as the fundraiser
        // member the gift is credited to.
        fun donate(fundraiser: String, amount: Long, participant: String) {
            val method = repository().donatePaymentMethod(DonatePaymentRequest("CARD", "tok_${System.nanoTime()}", false)).await().data!!.id
            repository().donationCard(DonationCardRequest(amount, true, fundraiser, participant, method)).await()
        }
        StubBackend.signUp()
        repository().getProfile().await()
        val me = GlobalStorage.profile!!.id!!
        // The token is kept because the next signUp signs in a second account; it is restored
        // after that account's donation.
        val token = UserPrefs.getAccessToken()
        // Joining fund-1 makes this user a participant whose id a friend can name.
        repository().postJoinFundraiser("fund-1").await()
        donate("fund-2", 1, "")
        // a friend gives 4 to the fundraiser by this participant
        StubBackend.signUp()
        // The friend's donation of 4 names this user as participant, which earns this user 4
        // points.
        donate("fund-1", 4, me)
        UserPrefs.saveAccessToken(token)

        val history = start(MyPointsHistoryActivity::class.java)
        // Three rows: the friend's donation, the own donation of 1 and the sign-up row; only the
        // two newest are compared.
        val rows = idleUntil { history.rows(0, R.id.tvEarnTitle, R.id.tvPointPlus).takeIf { it.size == 3 } }
        assertEquals(listOf(listOf("You've earned 4 points from your friend's donation of \"Help Maya walk again\"", "+4"),
            listOf("You've earned 1 point from donation of \"Feed the Eastside\"", "+1")), rows.take(2))
    }
}
