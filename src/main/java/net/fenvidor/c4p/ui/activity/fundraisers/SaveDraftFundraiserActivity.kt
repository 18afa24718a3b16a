/*
 * Confirmation screen shown after a fundraiser draft is saved, with two buttons that lead back to
 * HomeActivity in different ways.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity

class SaveDraftFundraiserActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_draft_fundraiser)

        addClickEvent()
    }

    private fun addClickEvent() {
        findViewById<LinearLayout>(R.id.btnGoToMyFundraisers).setOnClickListener {
            // Sets HomeActivity's static flag and finishes this screen, returning to the activity
            // below it instead of starting a new one.
            HomeActivity.needGoToMyFundraiser = true
            finish()
        }
        findViewById<TextView>(R.id.btnBackToHomePage).setOnClickListener {
            // Unlike the other button, this starts a new HomeActivity with a "backToHome" extra
            // and leaves this screen open.
            val intent = Intent(this, HomeActivity::class.java).apply {
                putExtra("backToHome", "ApprovalFundraiserActivity")
            }
            startActivity(intent)
        }
    }
}
