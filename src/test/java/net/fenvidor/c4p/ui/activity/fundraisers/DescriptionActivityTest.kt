/*
 * Opens DescriptionActivity with the description, title and subtitle extras. It checks that Done
 * keeps the screen open for blank text but finishes with the edited text for non-blank text. Taps
 * are sent as raw touch events rather than through performClick, so they pass through the view's
 * own touch handling.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlinx.android.synthetic.main.activity_description.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The description editor of the review page: a blank description is not handed back. */
@RunWith(RobolectricTestRunner::class)
class DescriptionActivityTest {

    @After
    fun tearDown() = stopKoin()

    /** A finger's tap: down and up on the view, as the screen receives it. */
    private fun tap(view: View) {
        // Both events share one timestamp, so down and up form an instant press at the view's
        // point (1, 1).
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // A click from touch-up is posted rather than run at once, so idling here lets it run
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun doneHandsBackTheEditedDescriptionButNotABlankOne() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DescriptionActivity::class.java)
            .putExtra("description", "Old text").putExtra("title", "Edit description").putExtra("subtitle", "Description")
        val screen = Robolectric.buildActivity(DescriptionActivity::class.java, intent).setup().get()
        // The description extra is already in the field when the screen starts.
        assertEquals("Old text", screen.etDescription.text.toString())

        // Three spaces count as blank, so Done leaves the screen open.
        screen.etDescription.setText("   ")
        tap(screen.tvDoneDescription)
        assertFalse(screen.isFinishing)

        screen.etDescription.setText("We build a playground")
        tap(screen.tvDoneDescription)
        assertTrue(screen.isFinishing)
        // The screen finishes with result code 222, not RESULT_OK, and puts the text under
        // descriptionInput.
        assertEquals(222, shadowOf(screen).resultCode)
        assertEquals("We build a playground", shadowOf(screen).resultIntent.getStringExtra("descriptionInput"))
    }
}
