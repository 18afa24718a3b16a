/*
 * Drives the comment-writing screen end to end against a backend started once for the whole class.
 * The test creates and signs in an account through the Repository from Koin, takes the first live
 * fundraiser and hands it to the screen through FundraiserDetailActivity's companion, then types
 * into etContent and taps tvSend. The token and the fundraiser must be set before the activity is
 * built, because the screen is only created after them. tearDown clears the stored profile and
 * stops Koin so the next test's application can start its own context.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlinx.android.synthetic.main.activity_fundraiser_write.*
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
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
import org.robolectric.Shadows.shadowOf

/** Writing a comment on a fundraiser: blank text is not sent; a comment is posted and the screen closes. */
@RunWith(RobolectricTestRunner::class)
class FundraiserWriteCommentActivityTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        stopKoin()
    }

    /**
     * Sends a real down/up touch pair at (1,1) instead of calling performClick, so the view's own
     * touch handling decides whether a click happens. Both events share one timestamp, and idling
     * the main looper afterwards runs whatever the click posted.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun blankTextIsNotSentAndACommentIsPosted() {
        val repository: Repository = KoinContextHandler.get().get()
        // The address carries nanoTime because the backend outlives each test, so every run signs
        // up with an address not used before.
        val created = repository.createAccount("Ada", "Lane", "c${System.nanoTime()}@example.org", null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        repository.getProfile().await()
        // Asks for page 1 with one item, LIVE only, sorted by name ascending, which gives the
        // first live fundraiser by name; the !! fail the test if there is none.
        val fundraiser = repository.getFundraisers(1, 1, listOf("LIVE"), "", null, null, linkedMapOf("name" to "asc")).await().data!!.items!![0]
        FundraiserDetailActivity.fundraiser = fundraiser
        val screen = Robolectric.buildActivity(FundraiserWriteCommentActivity::class.java).setup().get()

        // Whitespace only, so the send must be refused and the screen must stay open.
        screen.etContent.setText("   ")
        tap(screen.tvSend)
        assertFalse(screen.isFinishing)

        screen.etContent.setText("Good luck with the playground!")
        tap(screen.tvSend)
        // Posting goes over the network, so a single idle is not enough: the looper is pumped
        // every 5 ms for up to 10 s, and the assertion below reports a timeout as a failure.
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(screen.isFinishing)
        // Reads the comments back from the backend; its first entry must be the text that was just
        // sent.
        val comments = repository.getFundraiserComment(fundraiser.id, "0", 1).await().data!!.items!!
        assertEquals("Good luck with the playground!", comments[0].comment)
    }
}
