/*
 * Forwards a click to the listener's onClickCalendarTo and leaves the dialog open.
 */
package net.fenvidor.c4p.common.extension

import android.view.View

internal class ExportCalendarToClick(
    private val listener: DialogUtil.ListenerOnChooseDay
): View.OnClickListener {
    override fun onClick(view: View?) {
        listener.onClickCalendarTo()
    }
}
