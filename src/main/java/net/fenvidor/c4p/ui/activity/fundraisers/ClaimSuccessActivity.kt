/*
 * Confirms a successful deal claim and shows the user's available points when they are loaded.
 * Every onStart fills the message with the expiry setting from DealDetailActivity, asks
 * LoginViewModel for the points and, on its success signal, reads GlobalStorage.myPoints to show
 * or hide the points row. Back and "maybe later" leave through back(), while redeem opens
 * RedeemActivity.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_claim_success.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ClaimSuccessActivity : BaseActivity() {
    private val mViewModelLogin by viewModel<LoginViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_success)
    }

    @SuppressLint("SetTextI18n")
    override fun onStart() {
        super.onStart()

        // The expiry setting fills the format placeholder in the message_claim string.
        tvMessageClaimDeal.text =
            this.getString(R.string.message_claim).format(DealDetailActivity.settingExpireClaim)

        mViewModelLogin.getMyPoints()

        mViewModelLogin.isGetPointsSuccess.observe(this) {
            // The emitted value is ignored; whether the row shows depends only on
            // GlobalStorage.myPoints being non-null.
            if (GlobalStorage.myPoints != null) {
                lnPoint.visibility = View.VISIBLE
                // toInt drops any fraction, so an available_point of 12.7 is shown as "12".
                tvEarnPoints.text = GlobalStorage.myPoints!!.available_point?.toInt().toString()
            } else {
                lnPoint.visibility = View.GONE
            }
        }

        ivBack.setOnClickListener {
            back(this)
        }

        tvMaybeLater.setOnClickListener {
            back(this)
        }

        lnRedeemNow.setOnClickListener {
            startActivity(Intent(this, RedeemActivity::class.java))
            // Finishing removes this screen from the back stack, so going back from RedeemActivity
            // does not return here.
            finish()
        }
    }
}
