/*
 * Enables the first-option layout only while the email field holds text that
 * DialogUtil.isValidEmail accepts, and dims it otherwise. The check runs again on every text
 * change.
 */
package net.fenvidor.c4p.common.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

class EmailExportTextWatcher(
    private val edEmail: EditText, private val lnOption1: LinearLayout,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // This reads edEmail.text rather than s, so it validates the field's full current content.
        // A passing check sets alpha to 1; any failing input disables the layout and sets alpha to
        // 0.3.
        if (DialogUtil.isValidEmail(edEmail.text)) {
            lnOption1.isEnabled = true
            lnOption1.alpha = 1f
        } else {
            lnOption1.isEnabled = false
            lnOption1.alpha = 0.3f
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
