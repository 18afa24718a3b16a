/*
 * Checks the tax-receipt export dialog of MyDonationAndSavingActivity: a start day after the end
 * day disables the send option, and a valid range makes the server record a receipt email. Before
 * each test a new account with a unique email is created through the repository, its token saved
 * and its profile and points stored. After each test those globals are cleared and Koin stopped.
 * Dates are picked by a round trip through CalendarExportActivity: the dialog's calendar icon
 * starts it for a result, the test drives it, and the result intent goes back to the screen.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import java.util.Calendar
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.calendarexport.activities.CalendarExportActivity
import net.fenvidor.c4p.ui.activity.calendarexport.objects.CalendarDate
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsViewModel
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The tax-receipt export of My donations: a range whose start follows its end is refused. */
@RunWith(RobolectricTestRunner::class)
class TaxReceiptExportTest {

    companion object {
        /**
         * Kept so the test can read the emails the server records in its outbox.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    private lateinit var email: String

    @Before
    fun signIn() {
        val repository = KoinContextHandler.get().get<Repository>()
        // The nanoTime suffix keeps the address unique across tests, since the server starts only
        // once for the class.
        email = "user${System.nanoTime()}@example.org"
        val created = repository.createAccount("Ada", "Lane", email, null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        GlobalStorage.profile = created.data
        repository.getMyPoints().await()
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        stopKoin()
    }

    /**
     * Polls for up to ten seconds: each round idles the main looper by 20 ms of clock time,
     * returns the first non-null value, and sleeps 5 ms of real time so work on other threads can
     * advance; reaching the deadline throws AssertionError.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("not reached")
    }

    /** Picks [day] in the export calendar that the dialog's [calendarIcon] opens and hands the result back. */
    private fun pick(screen: Activity, calendarIcon: Int, day: Calendar) {
        ShadowDialog.getLatestDialog().findViewById<View>(calendarIcon).performClick()
        // The icon click started CalendarExportActivity for a result, and this request holds the
        // intent it used.
        val request = shadowOf(screen).nextStartedActivityForResult
        val calendar = Robolectric.buildActivity(CalendarExportActivity::class.java, request.intent).setup().get()
        calendar.onDateSelected(CalendarDate(day.timeInMillis))
        calendar.findViewById<View>(R.id.tvDone).performClick()
        // The result is handed back with the same request intent, so the screen treats it as the
        // answer to the pick it started.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(calendar).resultIntent)
    }

    @Test
    fun startAfterEndIsRefusedAndAValidRangeIsSent() {
        val screen = Robolectric.buildActivity(MyDonationAndSavingActivity::class.java).setup().get()
        waitFor { screen.findViewById<View>(R.id.lnExport) }.performClick()
        // Before any day is picked, the send option is enabled.
        assertTrue(DialogUtil.lnOption2!!.isEnabled)

        // A start two days ahead disables the send option and dims it to 0.3 alpha.
        pick(screen, R.id.ivCalendarFrom, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) })
        assertFalse(DialogUtil.lnOption2!!.isEnabled)
        assertEquals(0.3f, DialogUtil.lnOption2!!.alpha)

        // An end three days ahead puts the start before the end again, which re-enables sending.
        pick(screen, R.id.ivCalendarTo, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) })
        assertTrue(DialogUtil.lnOption2!!.isEnabled)

        DialogUtil.lnOption2!!.performClick()
        // Waits for the newest outbox message to this account whose text starts with the receipt
        // prefix.
        val sent = waitFor { server.outbox.lastOrNull { it["to"] == email && (it["text"] as String).startsWith("Tax receipt") } }
        val from = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        // `%<` reuses the same Calendar argument, so the expected prefix is the start day written
        // as year-month-day with two-digit month and day.
        assertTrue(sent["text"] as String, (sent["text"] as String).startsWith(
            "Tax receipt %tY-%<tm-%<td".format(from)))
    }
}
