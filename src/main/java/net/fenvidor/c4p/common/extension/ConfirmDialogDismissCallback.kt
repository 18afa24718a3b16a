/*
 * On click, dismisses DialogUtil.mDialog first and then runs the supplied action.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal class ConfirmDialogDismissCallback(
    private val onClick: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The !! throws if mDialog is null, and then onClick is never invoked.
        DialogUtil.mDialog!!.dismiss()
        onClick.invoke()
    }
}
