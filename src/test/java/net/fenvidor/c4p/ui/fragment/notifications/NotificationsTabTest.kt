/*
 * Exercises the notifications tab end to end against a server whose store the tests read and write
 * directly. A referral sign-up creates a notification, and the tab bar badge counts it. The row
 * opens a detail screen that marks it read on the server, and each notification type either opens
 * its own screen or shows an alert. Every access to server.store locks on the store itself.
 * tearDown clears the profile and points, and also NotificationsFragment.readIds, a static set
 * that would otherwise carry read marks into the next test.
 */
package net.fenvidor.c4p.ui.fragment.notifications

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.ui.activity.notifications.NotificationDetailActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.data.waitFor
import net.fenvidor.c4p.data.texts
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The notifications tab: the list, the unread badge on the tab bar and a notification's detail. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        NotificationsFragment.readIds.clear()
        stopKoin()
    }

    /** Starts the app from its launcher as Android does, for the signed-in user, up to the home screen. */
    private fun startHome(): ActivityController<HomeActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Cleared first, so splash.nextStarted() gives what the splash started and not an intent
        // left over from earlier screens.
        shadowOf(app).clearNextStartedActivities()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return Robolectric.buildActivity(HomeActivity::class.java, splash.nextStarted()).setup()
    }

    /**
     * users is keyed by id and searched by email; single fails if no user, or more than one, has
     * this email.
     */
    private fun user(email: String) = synchronized(server.store) { server.store.users.values.single { it["email"] == email } }

    /**
     * Gives an empty string while the badge group is hidden, so a guest and a user with nothing
     * unread read the same; otherwise it gives the count text, which may read 99+.
     */
    private fun badge(home: HomeActivity) =
        if (home.findViewById<View>(R.id.groupNotificationsNumber).visibility == View.VISIBLE) home.findViewById<TextView>(R.id.tvNotificationsNumber).text.toString() else ""

    @Test
    fun badgeListDetailMarkedReadAndOpensWhatItNames() {
        val email = StubBackend.signUp()
        // a friend signs up with this user's referral code: the backend tells the user
        KoinContextHandler.get().get<Repository>().createAccount("Bo", "Reed", "friend${System.nanoTime()}@example.org", null,
            "Secret123", user(email)["ref_code"] as String).await()

        val controller = startHome()
        val home = controller.get()
        // Exactly one unread notification, the referral, is expected.
        waitFor { badge(home).takeIf { it == "1" } }

        home.findViewById<View>(R.id.lnNotifications).performClick()
        // tabIndex is a static on HomeActivity, so the tab switch is checked through it.
        assertEquals(HomeActivity.TAB_NOTIFICATION, HomeActivity.tabIndex)
        val list = waitFor { home.findViewById<RecyclerView?>(R.id.recyclerView) }
        val row = waitFor { list.getChildAt(0)?.takeIf { "A friend signed up" in texts(it) } }
        // The unread marker shows before the row is opened.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.viewUnread).visibility)
        row.performClick()

        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, home.nextStarted()).setup().get()
        assertEquals("A friend signed up", detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Bo Reed joined C4P with your code", detail.findViewById<TextView>(R.id.tvContent).text.toString())
        // The read flag on the server record is checked under the store lock and waited on, since
        // the detail screen sends it on its own.
        waitFor { synchronized(server.store) { server.store.notifications.single { it["_user"] == user(email)["id"] }["read"] == true }.takeIf { it } }
        detail.findViewById<View>(R.id.lnBrowse).performClick()
        // A referral notification's browse link leads to the points history.
        assertEquals(MyPointsHistoryActivity::class.java.name, detail.nextStarted().component!!.className)

    }

    /** A notification of [type] the backend made for the user, opened by its id as the push path opens it. */
    private fun detailOf(userId: Any?, type: String, payload: Map<String, Any?>): NotificationDetailActivity {
        // notify appends to notifications, and last() is read under the same lock as the notify
        // call, so it is the record just made.
        val id = synchronized(server.store) {
            server.store.notify(userId, type, "About $type", "Something new", payload)
            server.store.notifications.last()["id"] as String
        }
        // Only the id goes into the intent, so the detail screen loads the title and content
        // itself; waiting for the title ensures the load has ended before the caller clicks
        // browse.
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationDetailActivity::class.java).putExtra(RemoteNotification.NOTIFICATION_ID_PARAM, id)
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, intent).setup().get()
        waitFor { detail.findViewById<TextView>(R.id.tvTitle).text.toString().takeIf { it == "About $type" } }
        return detail
    }

    /**
     * Clicks browse, waits for a showing dialog and returns its message text. Dismissing the
     * dialog keeps the next call from taking this still-showing dialog as its own.
     */
    private fun alertOf(detail: NotificationDetailActivity): String {
        detail.findViewById<View>(R.id.lnBrowse).performClick()
        val alert = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        alert.dismiss()
        // The dialog's views can still be read after dismiss.
        return alert.findViewById<TextView>(R.id.tvString).text.toString()
    }

    @Test
    fun eachKindOpensWhatItNamesOrSaysItIsGone() {
        val userId = user(StubBackend.signUp())["id"]

        val deal = detailOf(userId, "NEW_DEAL", mapOf("deal_id" to "deal-1"))
        deal.findViewById<View>(R.id.lnBrowse).performClick()
        assertEquals(DealDetailActivity::class.java.name, deal.nextStarted().component!!.className)

        val approved = detailOf(userId, "FUNDRAISER_APPROVED", mapOf("fundraiser_id" to "fund-1"))
        approved.findViewById<View>(R.id.lnBrowse).performClick()
        val fundraiser = approved.nextStarted()
        assertEquals(FundraiserDetailActivity::class.java.name, fundraiser.component!!.className)
        // The approval path also sets FundraiserCreated to true on the intent it starts.
        assertTrue(fundraiser.getBooleanExtra("FundraiserCreated", false))

        // a deal no longer live, a coupon that is gone, a kind the app does not know
        assertEquals(deal.getString(R.string.message_deal_not_found), alertOf(detailOf(userId, "NEW_DEAL", mapOf("deal_id" to "deal-5"))))
        assertEquals(deal.getString(R.string.message_coupon_not_found), alertOf(detailOf(userId, "COUPON_EXPIRING", mapOf("coupon_id" to "no-such-coupon"))))
        // A type with no target hides browse altogether rather than showing an alert.
        assertEquals(View.GONE, detailOf(userId, "SYSTEM_MESSAGE", mapOf()).findViewById<View>(R.id.lnBrowse).visibility)
    }

    @Test
    fun guestsAreAskedToSignInAndTheBadgeStopsAt99() {
        // No sign-up yet, so this home screen belongs to a guest.
        val guest = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        guest.findViewById<View>(R.id.lnNotifications).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() }.isShowing)
        // The click only shows a dialog; the tab stays on home.
        assertEquals(HomeActivity.TAB_HOME, HomeActivity.tabIndex)
        assertEquals("", badge(guest))
        guest.finish()

        val userId = user(StubBackend.signUp())["id"]
        // 100 notifications are made under one lock; the badge caps them as 99+ rather than 100.
        synchronized(server.store) { repeat(100) { server.store.notify(userId, "SYSTEM_MESSAGE", "News $it", "Something new") } }
        val home = startHome().get()
        waitFor { badge(home).takeIf { it == "99+" } }
    }
}
