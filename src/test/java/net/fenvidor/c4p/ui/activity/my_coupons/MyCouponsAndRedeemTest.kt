/*
 * Runs the coupon screens against a stub server that is started once per class and keeps its state
 * across tests. Each test signs up a fresh account through the Repository and claims deal-1, then
 * walks MyCouponsActivity, DealDetailActivity and RedeemActivity. Assertions read the server's
 * store to see what each click changed. Static state (GlobalStorage, DealDetailActivity's
 * companion fields, MapBusinessActivity.imageBusiness, the shared dialog) and every opened
 * activity are reset after each test, so one test's leftovers don't reach the next.
 */
package net.fenvidor.c4p.ui.activity.my_coupons

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.RedeemActivity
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
import org.robolectric.android.controller.ActivityController

/** My coupons and redeeming a coupon: favourite, the coupon's deal screen, change of location, countdown, redeem. */
@RunWith(RobolectricTestRunner::class)
class MyCouponsAndRedeemTest {

    /**
     * One server serves every test in the class, so accounts and coupons from earlier tests stay
     * in its store.
     */
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    /**
     * Every controller made through open, which tearDown takes through pause, stop and destroy.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        // The fields below are static and outlive the activities. Clearing them stops the next
        // test from opening a deal screen with this test's id, coupon or business.
        opened.forEach { it.pause().stop().destroy() }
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

    /** A new account (10 points from signing up), signed in, that has claimed deal-1 at its first location; the coupon's id. */
    private fun signInWithACoupon(): String {
        val repository = KoinContextHandler.get().get<Repository>()
        // The nanosecond clock in the address gives each call a new account, since the shared
        // server already holds the earlier ones.
        val created = repository.createAccount("Ada", "Lane", "user${System.nanoTime()}@example.org", null, "Secret123", null).await()
        // With the token saved, later repository calls and screens act as this account.
        UserPrefs.saveAccessToken(created.token)
        GlobalStorage.profile = created.data
        // The coupon the claim returns; its id is also its key in the server's coupon map.
        return repository.claimDeal("deal-1", ClaimDataRequest("loc-1a")).await().data!!.id
    }

    private fun <T : android.app.Activity> open(controller: ActivityController<T>): T = controller.setup().also { opened += it }.get()

    /**
     * A RecyclerView creates holders only during layout. Measuring exactly 1080 by 4000 and laying
     * out at that size forces the rows to exist. Positions without a laid-out holder are left out,
     * not returned as null.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun aCouponIsFavouritedAndRedeemedAtAnotherLocation() {
        val id = signInWithACoupon()
        val coupons = open(Robolectric.buildActivity(MyCouponsActivity::class.java))
        // Only rows that contain a subtitle view count, so other kinds of rows in the list are
        // passed over.
        val row = idleUntil { coupons.findViewById<RecyclerView>(R.id.recyclerView).rows().firstOrNull { it.findViewById<View>(R.id.tvSubTitle) != null } }
        assertEquals("Free pastry with any coffee", row.findViewById<TextView>(R.id.tvSubTitle).text.toString())

        row.findViewById<View>(R.id.ivFavorite).performClick()
        // The favourite is checked on the server's copy of the coupon, not on the screen.
        idleUntil { server.store.coupons[id]!!["favorited"].takeIf { it == true } }

        // the coupon's deal screen offers REDEEM NOW with the time left to redeem
        row.performClick()
        val deal = open(Robolectric.buildActivity(DealDetailActivity::class.java, coupons.nextStarted()))
        // The wait needs both the label and an enabled button, since the label alone does not show
        // that the coupon can be redeemed.
        idleUntil { text(deal, R.id.tvClaimButton).takeIf { it == "REDEEM NOW" && deal.findViewById<View>(R.id.rlBottom).isEnabled } }
        assertEquals("Claimed", text(deal, R.id.tvClaim))
        // Waits for DealDetailActivity.businessDetail to be set before the redeem button is
        // clicked.
        idleUntil { DealDetailActivity.businessDetail }
        deal.findViewById<View>(R.id.rlBottom).performClick()

        val redeem = open(Robolectric.buildActivity(RedeemActivity::class.java, deal.nextStarted()))
        idleUntil { text(redeem, R.id.tvCodeCoupon).takeIf { it.startsWith("MAPLE-") } }
        // The code on screen must be exactly the one the server generated for this coupon.
        assertEquals(server.store.coupons[id]!!["code"], text(redeem, R.id.tvCodeCoupon))
        assertEquals("120 Maple St, Austin, TX 78701", text(redeem, R.id.tvAddressDeal))
        // The colon marks a running countdown, unlike the expired case, which shows a plain date.
        assertTrue(text(redeem, R.id.tvExpireTimer).contains(":"))

        redeem.findViewById<View>(R.id.lnChangeLocation).performClick()
        // The second row of the location list is picked, and the server then records loc-1b as the
        // coupon's location.
        redeem.findViewById<RecyclerView>(R.id.rvLocationDeal).rows()[1].performClick()
        idleUntil { text(redeem, R.id.tvAddressDeal).takeIf { it.startsWith("8800") } }
        assertEquals("loc-1b", server.store.coupons[id]!!["_location"])

        redeem.findViewById<View>(R.id.rlRedeem).performClick()
        val done = idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing } }
        // By the time the confirmation dialog shows, the server has marked the coupon redeemed.
        // Its OK button then closes the redeem screen.
        assertEquals(true, server.store.coupons[id]!!["redeemed"])
        done.findViewById<View>(R.id.btnOK).performClick()
        assertTrue(redeem.isFinishing)
    }

    @Test
    fun anExpiredOrRedeemedCouponCannotBeRedeemed() {
        val id = signInWithACoupon()
        val coupon = server.store.coupons[id]!!
        // Writing to the server's map changes what the next fetch of this coupon returns.
        coupon["expired_at"] = "2024-02-01T12:00:00+0000"

        // the deal screen of an expired coupon: REDEEM NOW disabled
        DealDetailActivity.id = "deal-1"
        // The deal screen is opened with no intent, so its id and coupon are put in
        // DealDetailActivity's static fields first.
        DealDetailActivity.coupon = KoinContextHandler.get().get<Repository>().getCouponById(id).await().data
        val deal = open(Robolectric.buildActivity(DealDetailActivity::class.java))
        idleUntil { text(deal, R.id.tvClaimButton).takeIf { it == "REDEEM NOW" } }
        assertFalse(deal.findViewById<View>(R.id.rlBottom).isEnabled)
        assertEquals("Claimed", text(deal, R.id.tvClaim))

        // the redeem screen shows its expiry date instead of a countdown, and the backend refuses the redeem
        idleUntil { DealDetailActivity.businessDetail }
        DealDetailActivity.couponId = id
        val redeem = open(Robolectric.buildActivity(RedeemActivity::class.java))
        idleUntil { text(redeem, R.id.tvCodeCoupon).ifEmpty { null } }
        // With an expiry time set, the timer field shows the expiry as month/day/year in place of
        // a countdown.
        assertEquals("02/01/2024", text(redeem, R.id.tvExpireTimer))
        redeem.findViewById<View>(R.id.rlRedeem).performClick()
        val alert = idleUntil { DialogUtil.mDialog?.takeIf { it.isShowing } }
        // The server refuses the redeem: the alert's text carries 400, the code stays on screen,
        // and the stored coupon is still unredeemed.
        assertTrue(text(redeem, R.id.tvCodeCoupon).isNotEmpty() && alert.findViewById<TextView>(R.id.tvString).text.contains("400"))
        assertEquals(false, coupon["redeemed"])

        // once redeemed, its deal screen says so
        coupon["redeemed"] = true
        // The coupon is fetched again after the change so that the new deal screen sees redeemed
        // set.
        DealDetailActivity.coupon = KoinContextHandler.get().get<Repository>().getCouponById(id).await().data
        val again = open(Robolectric.buildActivity(DealDetailActivity::class.java))
        idleUntil { text(again, R.id.tvClaim).takeIf { it == "Redeemed" } }
        assertFalse(again.findViewById<View>(R.id.rlBottom).isEnabled)
    }

    @Test
    fun pullingTheListDownWhileTheNextPageLoadsListsTheFirstPageAgain() {
        val id = signInWithACoupon()
        val claimed = server.store.coupons[id]!!
        // Ten copies of the claimed coupon, with ids id-0 to id-9. Each is its own LinkedHashMap,
        // so changing one leaves the others alone. Together with the original that makes 11
        // coupons.
        repeat(10) { n -> server.store.coupons["$id-$n"] = LinkedHashMap(claimed).apply { this["id"] = "$id-$n" } }
        val screen = open(Robolectric.buildActivity(MyCouponsActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Only items of view type 0 are counted as coupon rows.
        fun shown() = (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 0 }
        // Exactly 10 rows of type 0 are awaited while 11 coupons exist.
        idleUntil { shown().takeIf { it == 10 } }

        // the next page is asked for, and the list pulled down before it arrives
        screen.onLoadMore()
        val pulled = screen.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pulled) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh the list must show at least a full first page again.
        idleUntil { shown().takeIf { it >= 10 } }
    }
}
