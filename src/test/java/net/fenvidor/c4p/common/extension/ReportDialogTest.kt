/*
 * Opens the two-option report dialog from DialogUtil and checks its submit rule. Whitespace-only
 * text keeps submit disabled, real text enables it, and the click hands over the text after the
 * dialog is gone. DialogUtil keeps the dialog in the shared mDialog, which the test reads to reach
 * its views.
 */
package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.view.View
import android.widget.EditText
import net.fenvidor.c4p.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportDialogTest {

    @After
    fun tearDown() {
        // mDialog is shared, so a dialog left open by a failing test is dismissed before the next
        // one.
        DialogUtil.dismiss()
        stopKoin()
    }

    @Test
    fun reportIsSubmittedOnlyWithTextAndClosesFirst() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sent = mutableListOf<String>()
        DialogUtil.showDialogTwoOptionReport(activity, object : DialogUtil.ListenerOnClickButtonPopup {
            override fun onClickOption1(content: String) {}

            override fun onClickOption2(content: String) {
                sent.add(content)
                // Inside the callback mDialog is already null, which proves the dialog closed
                // before the listener ran.
                assertEquals(null, DialogUtil.mDialog)
            }
        })
        val dialog = DialogUtil.mDialog!!
        val submit = dialog.findViewById<View>(R.id.lnOption2)
        // Three spaces count as empty.
        dialog.findViewById<EditText>(R.id.edContent).setText("   ")
        assertFalse(submit.isEnabled)
        dialog.findViewById<EditText>(R.id.edContent).setText("Spam")
        assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals(listOf("Spam"), sent)
        assertFalse(dialog.isShowing)
    }
}
