/*
 * Shows the tax-deductible dialog and stores the answer in fragment.tax, dismissing the dialog
 * either way.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.view.View
import net.fenvidor.c4p.common.dialog.SelectionTaxDeductableDialog

internal class TaxSelectionClickListener(private val fragment: FundraiserReviewFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        val dialog = SelectionTaxDeductableDialog(fragment.activity!!)
        dialog.listener = object : SelectionTaxDeductableDialog.Listener{
            override fun onSelectionDialogSelected(isSelected: Boolean) {
                // Only a yes answer disables the fragment's save-draft button; a no leaves that
                // button as it was.
                if(isSelected) {
                    fragment.tax = true
                    dialog.dismiss()
                    fragment.disableSaveDraftButton()
                } else {
                    fragment.tax = false
                    dialog.dismiss()
                }
            }

            // Cancelling leaves fragment.tax unchanged.
            override fun onSelectionDialogCanceled() {
            }
        }
        dialog.show()
    }
}
