/*
 * LiveData observer that shows the claim-success dialog using
 * DealDetailActivity.settingExpireClaim. One button dismisses the dialog and opens RedeemActivity;
 * the other only dismisses it.
 */
package net.fenvidor.c4p.ui.activity.deal

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.ui.activity.fundraisers.RedeemActivity

class DealDetailClaimObserver(private val activity: DealDetailActivity): Observer<Boolean> {

    /**
     * The emitted value is ignored, so false and null show the dialog too.
     */
    override fun onChanged(t: Boolean?) {
        DialogUtil.showDialogClaimSuccess(
                activity,
                DealDetailActivity.settingExpireClaim,
                View.OnClickListener {
                    DialogUtil.dismiss()
                    val intent = Intent(activity, RedeemActivity::class.java)
                    activity.startActivity(intent)
                },
                View.OnClickListener {
                    DialogUtil.dismiss()
                }
        )
    }

}
