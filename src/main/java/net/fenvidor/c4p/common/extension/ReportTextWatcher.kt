/*
 * Keeps the second option disabled and faded while the content field is empty or only whitespace,
 * and enables it at full opacity once it holds other text.
 */
package net.fenvidor.c4p.common.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

class ReportTextWatcher(private val edContent: EditText, private val lnOption2: LinearLayout) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Reads the field itself rather than s; for example, "  " trims to empty, giving alpha 0.3 and
     * a disabled option.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val msg = edContent.text.toString()
        if (msg.trim().isEmpty()) {
            lnOption2.isEnabled = false
            lnOption2.alpha = 0.3f
        } else {
            lnOption2.isEnabled = true
            lnOption2.alpha = 1f
        }
    }

}
