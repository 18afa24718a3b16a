/*
 * Checks which choice the add-payment-method dialog hands its listener for a series of taps. Each
 * call builds a new dialog on the Robolectric application and records every isCard value passed to
 * the submit callback, in order. Next with no choice submits card. A bank tap then Next submits
 * bank. A later card tap overrides bank. Discard submits nothing.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.view.View
import org.robolectric.RuntimeEnvironment
import net.fenvidor.c4p.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddNewPaymentMethodDialogTest {

    @After
    fun tearDown() = stopKoin()

    private fun answer(vararg taps: Int): List<Boolean> {
        val answers = mutableListOf<Boolean>()
        val dialog = AddNewPaymentMethodDialog(RuntimeEnvironment.getApplication())
        dialog.listener = object : AddNewPaymentMethodDialog.Listener {
            override fun onAddNewPaymentMethodDialogSubmit(isCard: Boolean) {
                answers.add(isCard)
            }

            override fun onAddNewPaymentMethodDialogCancel() {}
        }
        // Clicks run in the order given on the dialog's own views, so a later method tap replaces
        // an earlier one before Next reads it.
        taps.forEach { dialog.findViewById<View>(it).performClick() }
        return answers
    }

    @Test
    fun nextHandsOnTheChosenMethodCardFirst() {
        assertEquals(listOf(true), answer(R.id.lnNext))
        assertEquals(listOf(false), answer(R.id.rlBank, R.id.lnNext))
        assertEquals(listOf(true), answer(R.id.rlBank, R.id.rlCard, R.id.lnNext))
        assertEquals(emptyList<Boolean>(), answer(R.id.lnDiscard))
    }
}
