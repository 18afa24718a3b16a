/*
 * Callbacks for a tapped DonatePayment and for onClickItemNew, which carries no argument.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.DonatePayment

interface ListenerPaymentAdapter {
    fun onClickItem(donatePayment: DonatePayment)
    fun onClickItemNew()

}
