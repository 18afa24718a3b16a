/*
 * On click, passes the email field's text at that moment, as a String, to the popup listener's
 * first option.
 */
package net.fenvidor.c4p.common.extension

import android.view.View
import android.widget.EditText

internal class EmailExportConfirmClick(
    private val listener: DialogUtil.ListenerOnClickButtonPopup,
    private val edEmail: EditText,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // This listener does not dismiss the dialog itself.
        listener.onClickOption1(edEmail.text.toString())
    }
}
