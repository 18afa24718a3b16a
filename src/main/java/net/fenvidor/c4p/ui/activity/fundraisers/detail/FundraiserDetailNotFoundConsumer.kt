/*
 * Reacts to an existence result: on false it shows the fundraiser-not-found alert with back() as
 * its callback, and on true it does nothing.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import io.reactivex.functions.Consumer
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert

internal class FundraiserDetailNotFoundConsumer(private val activity: FundraiserDetailActivity) : Consumer<Boolean> {

    override fun accept(t: Boolean) {
        if (!t) {
            val msg = activity.getString(R.string.message_fundraiser_not_found)
            activity.showSimpleAlert(msg) { activity.back() }
        }
    }
}
