/*
 * Dismisses DialogUtil.mDialog on click; the !! throws if it is null.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal object ExportDialogDismiss : View.OnClickListener {
    override fun onClick(view: View?) {
        DialogUtil.mDialog!!.dismiss()
    }
}
