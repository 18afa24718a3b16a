/*
 * After a password change, shows a confirmation screen whose continue button sets a shared flag
 * and closes it. Another screen can then read the flag.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.widget.LinearLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed

class ChangePasswordSuccessActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password_success)
        changeStatusBarColorRed(this)
    }

    companion object{
        /**
         * Lives in the companion, so it outlasts this activity for the whole process. Only this
         * class sets it to true.
         */
        var isChangePasswordSuccess = false
    }
    override fun onStart() {
        super.onStart()
        // Attached in onStart, so the listener is set again each time the screen becomes visible.
        findViewById<LinearLayout>(R.id.lnContinue).setOnClickListener {
            isChangePasswordSuccess = true
            finish()
        }
    }
}
