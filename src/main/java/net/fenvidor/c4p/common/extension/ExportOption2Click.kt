/*
 * Forwards a click to the listener's onClickOption2 and leaves the dialog open.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal class ExportOption2Click(
    private val listener: DialogUtil.ListenerOnChooseDay
): View.OnClickListener {
    override fun onClick(view: View?) {
        listener.onClickOption2()
    }
}
