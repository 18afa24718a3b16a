/*
 * Lets the user mark the current fundraiser as completed, but only after confirming a yes/no
 * dialog, and only when Stripe is connected; otherwise it shows an alert.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest

class FundraiserDetailStripeClickListener(private val activity: FundraiserDetailActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Comparing with == true treats a null connection flag the same as false.
        if (FundraiserDetailActivity.fundraiser.isStripeConnected == true) {
            DialogUtil.showConfirmDialog(activity,
                    activity.getString(R.string.confirm_complete_fundraiser),
                    activity.getString(R.string.yes).toUpperCase(),
                    activity.getString(R.string.no).toUpperCase(),
                    {
                        // Sends the status COMPLETED with an empty second field to the view model
                        // for the current fundraiser's id.
                        activity.mViewModel.updateFundraiserStatus(FundraiserDetailActivity.fundraiser.id,
                                UpdateStatusRequest("COMPLETED", ""))
                    })
        } else {
            activity.showSimpleAlert("Stripe connection not connected")
        }
    }
}
