/*
 * Shows the password-update success screen with a red status bar, and a tap on the continue row
 * calls back().
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.os.Bundle
import android.widget.LinearLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed

class ForgotPasswordSuccessActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password_success)
        changeStatusBarColorRed()
    }
    override fun onStart() {
        super.onStart()
        // The listener is set again each time onStart runs, and a layout without lnContinue makes
        // this call throw.
        findViewById<LinearLayout>(R.id.lnContinue).setOnClickListener {
            back()
        }
    }
}
