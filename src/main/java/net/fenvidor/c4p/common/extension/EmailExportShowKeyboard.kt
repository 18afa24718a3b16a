/*
 * When run, shows the keyboard for the email field, but only if the activity is a BaseActivity.
 */
package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.widget.EditText
import net.fenvidor.c4p.base.activity.BaseActivity

internal class EmailExportShowKeyboard(
    private val activity: Activity,
    private val edEmail: EditText
) : Runnable {
    override fun run() {
        // For any other Activity type, run does nothing.
        if (activity is BaseActivity) activity.showKeyboard(edEmail)
    }
}
