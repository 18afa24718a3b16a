/*
 * RxJava consumer for a DealDetailActivity. On false it shows the coupon-not-found alert and
 * leaves the screen once the alert is answered; on true it does nothing.
 */
package net.fenvidor.c4p.ui.activity.deal

import io.reactivex.functions.Consumer
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert

class CouponNotFoundConsumer(private val activity: DealDetailActivity): Consumer<Boolean> {

    override fun accept(t: Boolean?) {
        // A null value throws here because of the non-null assertion.
        if (!t!!) {
            activity.showSimpleAlert(activity.getString(R.string.message_coupon_not_found)) {
                activity.back()
            }
        }
    }

}
