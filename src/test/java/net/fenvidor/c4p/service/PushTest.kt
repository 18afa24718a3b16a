/*
 * Drives the app's Firebase messaging service against the stub server and checks what a push does
 * on screen and in the backend. Each test first makes a user who owns a notification by signing up
 * a friend with that user's referral code. It then calls onMessageReceived directly on a service
 * built by Robolectric. The content intent of the shown notification is followed by hand through
 * SplashActivity into HomeActivity, which is either the running screen receiving newIntent or a
 * fresh one on a cold start. WorkManager is replaced before each test with a synchronous instance,
 * and static app state and Koin are reset after each test so the next one starts cold.
 */
package net.fenvidor.c4p.service

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.RemoteMessage
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.ui.activity.notifications.NotificationDetailActivity
import net.fenvidor.c4p.data.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Push: a message shows a notification, refreshes the badge and enqueues MyWorker; a tap leads to the notification; a new token reaches the backend. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @Before
    fun startWorkManager() {
        // the library's start-up provider does not run here; an in-memory WorkManager running work at once stands in
        val app = RuntimeEnvironment.getApplication()
        // Both executors run each task on the calling thread, so work the service enqueues is
        // recorded before onMessageReceived returns and workers() sees it at once.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // After setDelegate, WorkManager.getInstance() returns this instance instead of
        // initialising one from the application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After
    fun tearDown() {
        // Clearing the delegate and the statics below keeps one test's profile, points and
        // home-screen flag out of the next; stopKoin lets the next Application start Koin again.
        WorkManagerImpl.setDelegate(null)
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        HomeActivity.isCreated = false
        stopKoin()
    }

    /**
     * The store is read under its own lock because the server thread writes it while it serves
     * requests; single fails if zero or several users have this e-mail.
     */
    private fun user(email: String) = synchronized(server.store) { server.store.users.values.single { it["email"] == email } }

    /** A signed-in user whom a friend's sign-up gave a notification; returns the user's e-mail and the notification's id. */
    private fun userWithNotification(): Pair<String, String> {
        val email = StubBackend.signUp()
        // The friend signs up with the user's ref_code, which is how the server comes to give the
        // user a notification.
        KoinContextHandler.get().get<Repository>().createAccount("Bo", "Reed", "friend${System.nanoTime()}@example.org", null,
            "Secret123", user(email)["ref_code"] as String).await()
        // last takes the newest notification whose _user is this user's id.
        return email to synchronized(server.store) { server.store.notifications.last { it["_user"] == user(email)["id"] }["id"] as String }
    }

    private fun launch(): ActivityController<HomeActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent goes through SplashActivity first, and HomeActivity is built from
        // the intent Splash started, so the test follows the app's own routing.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return Robolectric.buildActivity(HomeActivity::class.java, splash.nextStarted()).setup()
    }

    /**
     * An empty string means the badge group is hidden, so waitFor can wait for either state
     * through the same helper.
     */
    private fun badge(home: HomeActivity) =
        if (home.findViewById<View>(R.id.groupNotificationsNumber).visibility == View.VISIBLE) home.findViewById<TextView>(R.id.tvNotificationsNumber).text.toString() else ""

    /**
     * Every message has the same title and body, which the assertions check; [data] decides
     * whether it carries a notification id.
     */
    private fun message(data: Map<String, String>) =
        RemoteMessage("sender", data, RemoteMessage.Notification("A friend signed up", "Bo Reed joined C4P with your code", "default"))

    /**
     * Robolectric's shadow of NotificationManager records every notification the app posts.
     */
    private val notifications get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * .get() blocks on the future, which returns at once because the task executor runs
     * synchronously.
     */
    private fun workers() = WorkManager.getInstance().getWorkInfosByTag(MyWorker::class.java.name).get()

    @Test
    fun messageShowsNotificationRefreshesBadgeAndTapOpensIt() {
        val (email, id) = userWithNotification()
        // Marking the notification read first makes the badge start empty, so a later "1" can only
        // come from the refresh that the push triggers.
        synchronized(server.store) { server.store.notifications.single { it["id"] == id }["read"] = true }
        val controller = launch()
        val home = controller.get()
        // Waits until the home screen has loaded the count and hidden the badge.
        waitFor { badge(home).takeIf { it == "" } }
        // the backend has news for the user: unread again, and pushed
        synchronized(server.store) { server.store.notifications.single { it["id"] == id }["read"] = false }

        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        // A message with an id under NOTIFICATION_ID_PARAM posts a system notification; the second
        // test shows that a message without one posts none.
        service.onMessageReceived(message(mapOf(RemoteNotification.NOTIFICATION_ID_PARAM to id)))
        val shown = notifications.single()
        assertEquals("A friend signed up", shown.extras.getString("android.title"))
        // One worker is enqueued per message, whether or not a notification is posted.
        assertEquals(1, workers().size)
        waitFor { badge(home).takeIf { it == "1" } }

        // the tap opens Splash, which hands the notification to the running home screen
        val tap = shadowOf(shown.contentIntent).savedIntent
        // The !! on component fails the test if the tap intent is implicit.
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        // (it finishes in onCreate, so Android runs no further step of it)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).create().get()
        assertTrue(splash.isFinishing)
        val forwarded = splash.nextStarted()
        assertEquals(HomeActivity::class.java.name, forwarded.component!!.className)
        // HomeActivity is singleTask: the running one gets the intent
        controller.newIntent(forwarded)
        assertEquals(HomeActivity.TAB_NOTIFICATION, HomeActivity.tabIndex)
        // Each nextStartedActivity call consumes one started intent, so any earlier starts are
        // skipped until one targets NotificationDetailActivity.
        val detail = waitFor { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == NotificationDetailActivity::class.java.name } }
        assertEquals(id, detail.getStringExtra(RemoteNotification.NOTIFICATION_ID_PARAM))

        // a new push token reaches the backend for this device
        val token = "token-${System.nanoTime()}"
        service.onNewToken(token)
        // _devices is a map on the server's user, and the test waits until one of its values
        // equals the new token.
        waitFor { (user(email)["_devices"] as Map<*, *>).values.takeIf { token in it } }
    }

    @Test
    fun messageWithoutIdPostsNothingAndATapOnAColdAppStillOpensTheNotification() {
        val (_, id) = userWithNotification()
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        // With no NOTIFICATION_ID_PARAM, no system notification is posted, yet a worker is still
        // enqueued.
        service.onMessageReceived(message(mapOf("campaign" to "spring")))
        assertEquals(0, notifications.size)
        assertEquals(1, workers().size)

        service.onMessageReceived(message(mapOf(RemoteNotification.NOTIFICATION_ID_PARAM to id)))
        // Workers add up across messages within one test because WorkManager is only replaced
        // between tests.
        assertEquals(2, workers().size)
        // the app is not running: Splash starts it up, and the home screen opens on the notification
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(notifications.single().contentIntent).savedIntent).setup().get()
        val home = Robolectric.buildActivity(HomeActivity::class.java, splash.nextStarted()).setup().get()
        // tabIndex is static, so it shows the tab chosen by whichever HomeActivity handled the
        // intent last.
        assertEquals(HomeActivity.TAB_NOTIFICATION, HomeActivity.tabIndex)
        val detail = waitFor { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == NotificationDetailActivity::class.java.name } }
        assertEquals(id, detail.getStringExtra(RemoteNotification.NOTIFICATION_ID_PARAM))
    }
}
