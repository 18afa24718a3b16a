/*
 * Stateless click handler that dismisses DialogUtil.mDialog; it throws if that is null.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal object RedeemDismissSecondClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        DialogUtil.mDialog!!.dismiss()
    }

}
