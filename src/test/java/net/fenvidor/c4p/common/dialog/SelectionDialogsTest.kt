/*
 * Drives three dialogs on a bare Activity by clicking their views and records what reaches each
 * listener. It checks which answer is reported and whether the dialog closes afterwards: the
 * selection and zip-code dialogs close, and the tax dialog stays open. Koin is stopped after each
 * test because each Robolectric application starts it.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectionDialogsTest {
    /**
     * A fresh activity for every test, because JUnit makes a new instance per test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun selectionDialogHandsThePickedRowToItsListenerAndCloses() {
        val picked = mutableListOf<String>()
        val dialog = SelectionDialog(activity, data = listOf("Individual", "Company"), title = "TYPE")
        dialog.listener = object : SelectionDialog.Listener {
            override fun onSelectionDialogSelected(position: Int, value: String) {
                picked.add("$position:$value")
            }

            override fun onSelectionDialogCanceled() {
                picked.add("canceled")
            }
        }
        dialog.show()
        // Lets the RecyclerView lay out its rows; without this, findViewHolderForAdapterPosition
        // would find no holder.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<RecyclerView>(R.id.fundDialogRv).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Row 1 reports its position and its value from data, giving "1:Company".
        assertEquals(listOf("1:Company"), picked)
        assertFalse(dialog.isShowing)

        // Reopening the same dialog works. Cancel needs no layout pass, so the looper isn't idled
        // here.
        dialog.show()
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel adds its own entry and nothing else.
        assertEquals(listOf("1:Company", "canceled"), picked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun taxDeductibleDialogAnswersYesOrNoAndStaysOpen() {
        val answers = mutableListOf<Boolean>()
        val dialog = SelectionTaxDeductableDialog(activity)
        dialog.listener = object : SelectionTaxDeductableDialog.Listener {
            override fun onSelectionDialogSelected(isSelected: Boolean) {
                answers.add(isSelected)
            }

            override fun onSelectionDialogCanceled() {}
        }
        dialog.show()
        // Yes and No each report at once, without closing.
        dialog.findViewById<View>(R.id.tvYes).performClick()
        dialog.findViewById<View>(R.id.tvNo).performClick()
        assertEquals(listOf(true, false), answers)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun zipCodeDialogSubmitsOnlyFiveDigits() {
        val codes = mutableListOf<String>()
        val dialog = CreateAccountSuccessDialog(activity, message = "Welcome")
        dialog.listener = object : CreateAccountSuccessDialog.Listener {
            override fun onSelectionDialogSubmit(zipCode: String) {
                codes.add(zipCode)
            }

            override fun onSelectionDialogCanceled() {}
        }
        dialog.show()
        val zip = dialog.findViewById<EditText>(R.id.etZipCode)
        val submit = dialog.findViewById<View>(R.id.btnSubmit)
        // Four digits leave submit disabled, and the fifth enables it.
        zip.setText("1234")
        assertFalse(submit.isEnabled)
        zip.setText("12345")
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The submitted code is the text exactly as typed.
        assertEquals(listOf("12345"), codes)
        assertFalse(dialog.isShowing)
    }
}
