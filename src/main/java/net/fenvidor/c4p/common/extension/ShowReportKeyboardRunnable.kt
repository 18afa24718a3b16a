package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.widget.EditText

import net.fenvidor.c4p.base.activity.BaseActivity

/**
 * Opens the soft keyboard on the report field when run, and does nothing unless the activity is a
 * BaseActivity.
 */
internal class ShowReportKeyboardRunnable(private val activity: Activity, private val edContent: EditText) : Runnable {

    override fun run() {
        if (activity is BaseActivity) {
            activity.showKeyboard(edContent)
        }
    }

}
