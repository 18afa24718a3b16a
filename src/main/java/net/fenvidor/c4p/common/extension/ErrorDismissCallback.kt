/*
 * On click, closes the dialog through DialogUtil.dismiss and then invokes the callback.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal class ErrorDismissCallback(
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        DialogUtil.dismiss()
        callback()
    }
}
