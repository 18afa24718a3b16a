/*
 * Shows a dialog on click that offers three final outcomes for the fundraiser. Picking one sends
 * the current fundraiser's id and that status to the activity's view model, then closes the
 * dialog. Two cancel controls close it without any call.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import net.fenvidor.c4p.R

// Lets the owner close the campaign with its final result.
class CompleteClickListener(private val fundraiserDetailActivity: FundraiserDetailActivity) :
    View.OnClickListener {
    /**
     * Reassigned on every click; the handlers read it only after create() has set it, since they
     * can fire only once the dialog is shown.
     */
    private lateinit var alertDialog: androidx.appcompat.app.AlertDialog
    /**
     * Taken once when the listener is built, so it stays bound to the given activity.
     */
    private val viewModel = fundraiserDetailActivity.mViewModel
    override fun onClick(clickedView: View?) {
        // A fresh layout is inflated with no parent on each click, so each click builds a new
        // dialog.
        val view =
            android.view.LayoutInflater.from(fundraiserDetailActivity).inflate(
                R.layout.layout_dialog_complete_fundraiser, null
            )
        val builder = androidx.appcompat.app.AlertDialog.Builder(fundraiserDetailActivity)
        builder.setView(view)
        view.findViewById<FrameLayout>(R.id.lnSuccess).setOnClickListener {
            // The id is read from the activity's shared fundraiser when the option is tapped, not
            // when the dialog opens.
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.SUCCESS)
            )
            alertDialog.dismiss()
        }
        view.findViewById<FrameLayout>(R.id.lnFailed).setOnClickListener {
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.FAILED)
            )
            alertDialog.dismiss()
        }
        view.findViewById<FrameLayout>(R.id.lnWithdrawal).setOnClickListener {
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.WITHDRAWN)
            )
            alertDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            alertDialog.dismiss()
        }
        view.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog = builder.create()
        alertDialog.show()

    }

}
