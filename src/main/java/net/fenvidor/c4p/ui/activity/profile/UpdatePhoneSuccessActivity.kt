/*
 * Shows the confirmation screen after a phone number change. Its only action, the back control, is
 * wired in onStart and calls back().
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.widget.LinearLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back

class UpdatePhoneSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_phone_success)
    }

    override fun onStart() {
        super.onStart()
        findViewById<LinearLayout>(R.id.lnBack).setOnClickListener { back() }
    }
}
