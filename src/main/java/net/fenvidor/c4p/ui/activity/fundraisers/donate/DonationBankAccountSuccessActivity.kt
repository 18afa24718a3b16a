/*
 * Shows the confirmation screen after a bank-account donation. The amount comes from
 * DonateActivity.donationResponse, which must be non-null when onCreate runs, and the description
 * depends on the static paymentInfo. onCreate also sets the needFinish field on both earlier
 * donation screens, and onStart wires the back and home buttons.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.PaymentInfo

class DonationBankAccountSuccessActivity : BaseActivity() {

    companion object {
        var paymentInfo: PaymentInfo? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_donation_bank_success)

        findViewById<TextView>(R.id.tvAmount).text =
            Utils.formatNumber(DonateActivity.donationResponse!!.data?.amount ?: 0.0)

        DonateActivity.needFinish = true
        DonatePaymentMethodsActivity.needFinish = true
        // Only a non-null paymentInfo whose bank account is unverified shows the verifying
        // message; a null paymentInfo falls through to the processing message.
        if (paymentInfo != null && !paymentInfo!!.bankAccountStatusVerified) {
            findViewById<TextView>(R.id.tvDesc).text = getString(R.string.your_bank_account_is_verifying)
        } else {
            findViewById<TextView>(R.id.tvDesc).text = getString(R.string.your_donation_is_being_processed)
        }
    }

    override fun onStart() {
        super.onStart()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { back() }
        findViewById<LinearLayout>(R.id.lnBackHome).setOnClickListener {
            // finishAffinity closes this activity and those below it in the task before goHome
            // runs.
            finishAffinity()
            goHome()
        }
    }
}
