/*
 * On tap, passes the content field's text, read at click time and untrimmed, to the popup
 * listener's first-option callback.
 */
package net.fenvidor.c4p.common.extension

import android.view.View
import android.widget.EditText

internal class ReportSubmitClickListener(private val listener: DialogUtil.ListenerOnClickButtonPopup,
                                        private val edContent: EditText) : View.OnClickListener {

    override fun onClick(v: View?) {
        listener.onClickOption1(edContent.text.toString())
    }

}
