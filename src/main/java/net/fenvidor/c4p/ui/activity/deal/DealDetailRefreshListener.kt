/*
 * Click handler that refreshes a deal and then either starts a claim or opens the redeem screen.
 * It combines the deal's server update time with a per-deal cache key in GlobalStorage and stores
 * the larger one. It then reloads the deal through the activity's ViewModel and branches on
 * DealDetailActivity.coupon in the callback.
 */
package net.fenvidor.c4p.ui.activity.deal

import android.view.View
import java.util.Date
import kotlin.math.max
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.RedeemActivity
import android.content.Intent

class DealDetailRefreshListener(private val activity: DealDetailActivity): View.OnClickListener {

    override fun onClick(v: View?) {
        // If the update string is missing or cannot be parsed, the current time is used.
        val dealDate = Utils.dateFromApiString(DealDetailActivity.dealDetailUpdatedAt ?: "") ?: Date()
        // Converts to seconds. For example, 1,700,000,000,500 ms becomes 1,700,000,000; with a
        // cached "1700000100", max keeps 1700000100.
        val serverDate = dealDate.time / 1000
        // A missing entry counts as 0. A non-numeric entry throws.
        val localDate = GlobalStorage.cacheKeysForDeals[DealDetailActivity.id!!]?.toLong() ?: 0L
        val updateCache = max(serverDate, localDate).toString()

        // Storing the maximum keeps the cache key from moving backwards.
        GlobalStorage.cacheKeysForDeals[DealDetailActivity.id!!] = updateCache

        // Every DealDetailActivity.id!! throws when no id is set.
        activity.mViewModel.getDealDetailById(DealDetailActivity.id!!, updateCache) {
            // No coupon means the deal has not been claimed yet. A logged-in user gets the expiry
            // setting fetched and mDialog shown; anyone else gets the login dialog.
            if(DealDetailActivity.coupon == null){
                if(GlobalStorage.isLoggedIn()){
                    activity.mViewModel.getSettingTimeExpire()
                    activity.mDialog.show()
                }else{
                    activity.showLoginDialog()
                }
            }else {
                // couponId is set before RedeemActivity starts.
                DealDetailActivity.couponId = DealDetailActivity.coupon!!.id
                val intent = Intent(activity, RedeemActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }

}
