/*
 * Shows the confirmation screen after a fundraiser is submitted. It picks its message from the
 * static type on CreateFundraiserActivity and offers two ways back to HomeActivity: one sets a
 * shared flag and finishes, the other starts HomeActivity with an extra naming this screen.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_submit_fundraiser.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity

class ApprovalFundraiserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_fundraiser)
        addClickEvent()

        // Only the exact value "INDIVIDUAL" gets the published text; any other type, null
        // included, gets the approval text.
        if (CreateFundraiserActivity.type == "INDIVIDUAL")
            tvSubmitDescribe.text = getString(R.string.published_fundraiser)
        else
            tvSubmitDescribe.text = getString(R.string.approval_fundraiser)
    }

    private fun addClickEvent() {
        btnGoToMyFundraisers.setOnClickListener {
            HomeActivity.needGoToMyFundraiser = true
            finish()
        }

        btnBackToHomePage.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("backToHome", "ApprovalFundraiserActivity")
            startActivity(intent)
        }
    }
}
