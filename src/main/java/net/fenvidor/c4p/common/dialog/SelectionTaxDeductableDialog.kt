/*
 * A full-screen yes/no question whose answers reach the listener as true or false. The cancel
 * button and background taps report a cancel and dismiss. Yes and No leave the dialog open, so the
 * caller must dismiss it.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import net.fenvidor.c4p.R

class SelectionTaxDeductableDialog(context: Context,
                      themeResId: Int = R.style.FullScreenDialogStyle)
    : Dialog(context, themeResId) {

    interface Listener{
        fun onSelectionDialogSelected(isSelected :Boolean)
        fun onSelectionDialogCanceled()
    }

    /**
     * Assigned by the caller after construction; until then, taps do nothing beyond the dismiss on
     * cancel.
     */
    var listener: Listener? = null

    init {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_fundraisers_tax_deductable, null)
        view.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            listener?.onSelectionDialogCanceled()
            dismiss()
        }
        view.setOnClickListener {
            listener?.onSelectionDialogCanceled()
            dismiss()
        }
        setContentView(view)
        window?.attributes?.windowAnimations = R.style.DialogAnimation

        // Found through the dialog, which only works because setContentView has already run above.
        findViewById<TextView>(R.id.tvYes).setOnClickListener {
            listener?.onSelectionDialogSelected(true)
        }

        findViewById<TextView>(R.id.tvNo).setOnClickListener {
            listener?.onSelectionDialogSelected(false)
        }

    }
}
