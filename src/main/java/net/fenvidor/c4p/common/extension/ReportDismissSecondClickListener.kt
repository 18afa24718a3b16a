/*
 * Stateless click handler that calls DialogUtil.dismiss, ignoring the possibly null view.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal object ReportDismissSecondClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        DialogUtil.dismiss()
    }

}
