/*
 * A full-screen dialog that asks whether the new payment method should be a card or a bank
 * account, then reports the choice through a listener. The init block inflates the layout, wires
 * every click handler, and only then sets it as the content view. Tapping the card or bank row
 * flips the private flag and swaps the two check icons. Next passes the flag to the listener and
 * Discard reports a cancel; both then close the dialog.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import net.fenvidor.c4p.R

class AddNewPaymentMethodDialog(context: Context, themeResId: Int = R.style.FullScreenDialogStyle) : Dialog(context, themeResId) {

    interface Listener {
        fun onAddNewPaymentMethodDialogSubmit(isCard: Boolean)
        fun onAddNewPaymentMethodDialogCancel()
    }

    /**
     * If no listener is set, Next and Discard only dismiss the dialog.
     */
    var listener: Listener? = null
    /**
     * Init sets this to true at its end, so pressing Next without tapping a row submits card.
     */
    private var isCard: Boolean = false

    init {
        val bottomSheetLayout = LayoutInflater.from(context).inflate(R.layout.dialog_new_payment_method, null)

        bottomSheetLayout.findViewById<LinearLayout>(R.id.lnDiscard).setOnClickListener {
            listener?.onAddNewPaymentMethodDialogCancel()
            this.dismiss()
        }
        bottomSheetLayout.findViewById<LinearLayout>(R.id.lnNext).setOnClickListener {
            listener?.onAddNewPaymentMethodDialogSubmit(isCard)
            this.dismiss()
        }
        bottomSheetLayout.findViewById<RelativeLayout>(R.id.rlCard).setOnClickListener {
            isCard = true
            bottomSheetLayout.findViewById<ImageView>(R.id.ivCheckCardPayment).setImageResource(R.drawable.ic_check_filter_on)
            bottomSheetLayout.findViewById<ImageView>(R.id.ivCheckBankPayment).setImageResource(R.drawable.ic_check_filter_off)
        }
        bottomSheetLayout.findViewById<RelativeLayout>(R.id.rlBank).setOnClickListener {
            isCard = false
            bottomSheetLayout.findViewById<ImageView>(R.id.ivCheckCardPayment).setImageResource(R.drawable.ic_check_filter_off)
            bottomSheetLayout.findViewById<ImageView>(R.id.ivCheckBankPayment).setImageResource(R.drawable.ic_check_filter_on)
        }
        // Closes without calling either listener method, so callers get no cancel notice from this
        // path.
        bottomSheetLayout.findViewById<View>(R.id.viewTapDismiss).setOnClickListener {
            this.dismiss()
        }
        setContentView(bottomSheetLayout)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
        setCancelable(true)
        isCard = true
    }
}
