/*
 * Covers the deal detail screen and claiming against the stub server, from the business screen
 * through the claim dialog and the map location picker to the stored coupon and the success
 * dialog. Tests that need a changed backend use newDeal to clone biz-1 and a seeded deal under
 * fresh ids, record those ids in added, and remove them in tearDown, so the seeded data stays as
 * it was for other classes sharing the server. DealDetailActivity keeps its inputs and results in
 * static fields, so claim() and tearDown reset them around each screen. Each refusal comes from
 * changing the clone between opening the claim dialog and tapping Yes, and the dialog text is
 * compared with the app's string resource.
 */
package net.fenvidor.c4p.ui.activity.deal

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.layOutForDisplay
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.MapChangeLocationActivity
import net.fenvidor.c4p.ui.activity.fundraisers.RedeemActivity
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Deal detail and claim: a location picked on the map screen, the coupon made; each refusal of the backend and its dialog. */
@RunWith(RobolectricTestRunner::class)
class DealClaimTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    /** Businesses and deals this test added to the backend; they go again, so the other tests' lists stay as seeded. */
    private val added = mutableListOf<String>()

    @After
    fun tearDown() {
        // Each id is removed from both maps; removing a key that is absent does nothing, so one
        // list covers businesses and deals.
        added.forEach { server.store.businesses.remove(it); server.store.deals.remove(it) }
        // DialogUtil holds its dialog statically, so it is dismissed to keep the next test from
        // finding it.
        DialogUtil.dismiss()
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        DealDetailActivity.id = null
        DealDetailActivity.locationId = null
        DealDetailActivity.couponId = null
        DealDetailActivity.coupon = null
        net.fenvidor.c4p.ui.activity.MapBusinessActivity.imageBusiness = ""
        stopKoin()
    }

    /** A new account (the stand-in gives it 10 points for signing up), signed in; returns its id. */
    private fun signIn(): String {
        val created = KoinContextHandler.get().get<Repository>()
            .createAccount("Ada", "Lane", "user${System.nanoTime()}@example.org", null, "Secret123", null).await()
        // Only the access token is saved, and the profile is placed into GlobalStorage directly
        // instead of being fetched.
        UserPrefs.saveAccessToken(created.token)
        GlobalStorage.profile = created.data
        // The !! fails the test if the server's answer lacks the user or the user's id.
        return created.data!!.id!!
    }

    private fun RecyclerView.rows(): List<View> {
        // A fixed 1080x4000 layout makes the RecyclerView bind its rows; positions without a bound
        // holder are dropped by mapNotNull.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** Waits for the deal screen's CLAIM button and the business (its claim location), then opens the claim dialog. */
    private fun openClaimDialog(screen: DealDetailActivity) {
        val button = screen.findViewById<View>(R.id.rlBottom)
        // The click waits for three conditions: the button is visible, it is enabled, and
        // locationId has been set from the loaded business.
        idleUntil { button.takeIf { it.visibility == View.VISIBLE && it.isEnabled && DealDetailActivity.locationId != null } }
        button.performClick()
        idleUntil { screen.mDialog.takeIf { it.isShowing } }
    }

    @Test
    fun aDealIsClaimedAtTheLocationPickedOnTheMap() {
        val user = signIn()
        val business = Robolectric.buildActivity(BusinessDetailActivity::class.java,
            BusinessDetailActivity.newIntent(RuntimeEnvironment.getApplication(), "biz-1")).setup().get()
        val deals = business.findViewById<RecyclerView>(R.id.dealsView)
        // Takes the first row that has a nameText, which skips rows of any other kind.
        idleUntil { deals.rows().firstOrNull { it.findViewById<View>(R.id.nameText) != null } }.performClick()
        val deal = Robolectric.buildActivity(DealDetailActivity::class.java, business.nextStarted()).setup()
        val screen = deal.get()
        idleUntil { screen.findViewById<TextView>(R.id.tvDealTitle).text.toString().ifEmpty { null } }
        assertEquals("Free pastry with any coffee", screen.findViewById<TextView>(R.id.tvDealTitle).text.toString())
        // The deal costs 5 and the new account starts with 10 points, so 5 are left after the
        // claim.
        assertEquals("5 points", screen.findViewById<TextView>(R.id.tvPoint).text.toString())

        openClaimDialog(screen)
        assertEquals("120 Maple St, Austin, TX 78701", screen.mDialog.findViewById<TextView>(R.id.tvAddressPopup).text.toString())
        // another location, picked from the list of the map screen
        screen.mDialog.findViewById<View>(R.id.rlLocationPopup).performClick()
        // The map screen is built from the intent the deal screen started, as Android would
        // deliver it.
        val map = Robolectric.buildActivity(MapChangeLocationActivity::class.java, screen.nextStarted()).setup().get()
        // laid out for the display, the map fills the screen's width
        map.layOutForDisplay()
        assertEquals(map.resources.displayMetrics.widthPixels, map.findViewById<View>(R.id.map).width)
        // Row 1 is the business's second location, and picking it finishes the map screen.
        map.findViewById<RecyclerView>(R.id.rvLocationDeal).rows()[1].performClick()
        assertTrue(map.isFinishing)
        // The deal screen is paused and resumed as it would be when the map closes; the open
        // dialog's address then changes to the picked location.
        deal.pause().resume()
        idleUntil { screen.mDialog.findViewById<TextView>(R.id.tvAddressPopup).text.toString().takeIf { it.startsWith("8800") } }

        screen.mDialog.findViewById<View>(R.id.lnYesPopup).performClick()
        val coupon = idleUntil { server.store.coupons.values.firstOrNull { it["_user"] == user } }
        // The coupon records the location picked on the map, not the one the dialog first offered.
        assertEquals("deal-1" to "loc-1b", coupon["_deal"] to coupon["_location"])
        idleUntil { screen.findViewById<TextView>(R.id.tvClaim).text.toString().takeIf { it == "Claimed" } }
        assertFalse(screen.findViewById<View>(R.id.rlBottom).isEnabled)

        // the points reload, then the claim-success dialog leads to redeeming the coupon
        val success = idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing && it.findViewById<View>(R.id.lnRedeemNow) != null } }
        // 10 sign-up points minus the deal's 5 leaves 5.0.
        assertEquals(5.0, GlobalStorage.myPoints!!.available_point!!, 0.0)
        assertEquals("Show this coupon at the store and redeem it within 15 minutes.",
            success.findViewById<TextView>(R.id.tvMessageClaimDeal).text.toString())
        success.findViewById<View>(R.id.lnRedeemNow).performClick()
        assertEquals(RedeemActivity::class.java.name, screen.nextStarted().component!!.className)
        // couponId is static on DealDetailActivity and holds the new coupon's id by the time
        // Redeem is started.
        assertEquals(coupon["id"], DealDetailActivity.couponId)
    }

    /** A deal of a fresh copy of biz-1 (so what a test changes stays its own), made from [from]. */
    private fun newDeal(from: String): String {
        // nanoTime keeps the ids distinct within the JVM, so clones made by different calls never
        // collide.
        val n = System.nanoTime()
        added += listOf("biz-t$n", "deal-t$n")
        // The business map and its locations list are copied, so dropping a location from the
        // clone leaves biz-1's list intact; the location entries themselves are still shared.
        server.store.businesses["biz-t$n"] = LinkedHashMap(server.store.businesses["biz-1"]!!).apply {
            put("id", "biz-t$n"); put("locations", ArrayList(this["locations"] as List<*>)) }
        // The deal is a shallow copy pointed at the cloned business, so changing its status or end
        // date leaves the seeded deal as it was.
        server.store.deals["deal-t$n"] = LinkedHashMap(server.store.deals[from]!!).apply { put("id", "deal-t$n"); put("business", "biz-t$n") }
        return "deal-t$n"
    }

    /** Opens [deal]'s screen as the business screen does, opens the claim dialog, lets [meanwhile] change the backend, taps Yes. */
    private fun claim(deal: String, meanwhile: () -> Unit = {}): android.app.Dialog {
        // DealDetailActivity is built without an intent and reads id from its static field; coupon
        // and locationId are cleared so nothing carries over from the previous screen.
        DialogUtil.dismiss()
        DealDetailActivity.id = deal
        DealDetailActivity.coupon = null
        DealDetailActivity.locationId = null
        val screen = Robolectric.buildActivity(DealDetailActivity::class.java).setup().get()
        openClaimDialog(screen)
        // The change lands after the screen has loaded the deal and before Yes, so the app still
        // offers the claim and only the server refuses it.
        meanwhile()
        screen.mDialog.findViewById<View>(R.id.lnYesPopup).performClick()
        // Returns whatever dialog DialogUtil shows next, for the caller to read its message.
        return idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing } }
    }

    private fun message(dialog: android.app.Dialog) = dialog.findViewById<TextView>(R.id.tvString).text.toString()

    @Test
    fun eachRefusalOfAClaimShowsItsDialog() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val deals = server.store.deals

        // The clone of deal-3 is refused for lack of points without any change to the backend.
        assertEquals(app.getString(R.string.coupon_owner_not_enough_point), message(claim(newDeal("deal-3"))))
        newDeal("deal-1").let { id -> assertEquals(app.getString(R.string.coupon_deal_inactive), message(claim(id) { deals[id]!!["status"] = "PAUSED" })) }
        // An end date in the past makes the clone unavailable.
        newDeal("deal-1").let { id ->
            assertEquals(app.getString(R.string.coupon_deal_not_available), message(claim(id) { deals[id]!!["end_date"] = "2024-02-01T00:00:00+0000" }))
        }
        // Once the deal is removed from the store, the server no longer knows the id.
        newDeal("deal-1").let { id -> assertEquals(app.getString(R.string.coupon_deal_invalid), message(claim(id) { deals.remove(id) })) }
        newDeal("deal-1").let { id ->
            val business = server.store.businesses[deals[id]!!["business"]]!!
            // The locations list was copied by newDeal, so dropping an entry affects only the
            // clone's business.
            assertEquals(app.getString(R.string.coupon_business_location_invalid),
                message(claim(id) { business["locations"] = (business["locations"] as List<*>).drop(1) }))
        }
        // claimed meanwhile elsewhere (once a day): the popup tells when it may be claimed again
        newDeal("deal-2").let { id ->
            val frequent = claim(id) { KoinContextHandler.get().get<Repository>().claimDeal(id, ClaimDataRequest("loc-1a")).await() }
            // Only a non-blank text is checked, because the time shown depends on when the test
            // runs.
            assertTrue(frequent.findViewById<TextView>(R.id.tvString3).text.isNotBlank())
        }
    }

    @Test
    fun theClaimButtonFollowsWhetherTheDealMayBeClaimed() {
        // a guest taps CLAIM: the login dialog, no claim dialog
        DealDetailActivity.id = "deal-1"
        DealDetailActivity.coupon = null
        // No user has signed in yet in this test and tearDown cleared the profile, so the screen
        // opens for a guest.
        val guest = Robolectric.buildActivity(DealDetailActivity::class.java).setup().get()
        val guestButton = guest.findViewById<View>(R.id.rlBottom)
        idleUntil { guestButton.takeIf { it.visibility == View.VISIBLE } }.performClick()
        val login = idleUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(login is net.fenvidor.c4p.common.dialog.LoginDialog)
        // The claim dialog exists with the screen but has to stay hidden for a guest.
        assertFalse(guest.mDialog.isShowing)

        // claimed today, once a day: disabled, with the time it may be claimed again
        signIn()
        val id = newDeal("deal-2")
        // The deal is claimed through the Repository before its screen opens, so the screen finds
        // the claim when it loads.
        KoinContextHandler.get().get<Repository>().claimDeal(id, ClaimDataRequest("loc-1a")).await()
        DealDetailActivity.id = id
        val claimed = Robolectric.buildActivity(DealDetailActivity::class.java).setup().get()
        val button = claimed.findViewById<View>(R.id.rlBottom)
        // Once the existing claim is loaded, the button stays visible but disabled.
        idleUntil { button.takeIf { it.visibility == View.VISIBLE && !it.isEnabled } }
        assertEquals("Can be claimed again", claimed.findViewById<TextView>(R.id.tvExpirationDateTitle).text.toString())
        assertEquals(View.VISIBLE, claimed.findViewById<View>(R.id.lnClaim).visibility)
    }
}
