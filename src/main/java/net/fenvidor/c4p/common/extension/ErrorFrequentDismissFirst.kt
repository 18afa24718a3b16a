/*
 * Closes the dialog through DialogUtil.dismiss when the button is clicked.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal object ErrorFrequentDismissFirst : View.OnClickListener {
    override fun onClick(view: View?) {
        DialogUtil.dismiss()
    }
}
