/*
 * Stateless click handler that calls DialogUtil.dismiss, ignoring which view was clicked.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal object ReportSuccessCloseClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        DialogUtil.dismiss()
    }

}
