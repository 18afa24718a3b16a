/*
 * Shows the confirmation screen after a card donation, reading the donated amount, the points rule
 * and the fundraiser from static fields of DonateActivity and FundraiserDetailActivity. onCreate
 * works out the points earned, sets needFinish on both earlier donation screens and writes the
 * donated fundraiser's id into needReloadForId on four list screens. onStart asks LoginViewModel
 * for the user's points and fills in the total once isGetPointsSuccess emits.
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
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import net.fenvidor.c4p.ui.fragment.favorites.FavouritesFragment
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment
import net.fenvidor.c4p.ui.fragment.home.HomeFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class DonationCardSuccessActivity : BaseActivity() {
    private val mViewModelLogin by viewModel<LoginViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_donation_success)

        findViewById<TextView>(R.id.tvAmount).text =
            Utils.formatNumber(DonateActivity.donationResponse!!.data?.amount ?: 0.0)
        // earn_point.first points are earned for every full earn_point.second of the donated amount
        val earnedPoint =
            ((DonateActivity.amount / DonateActivity.earn_point.second).toInt() * DonateActivity.earn_point.first).toInt()
        // With amount 25 and earn_point (1, 10), 25 divided by 10 truncates to 2 before
        // multiplying by 1, so the label reads "2 points"; only a result of exactly 1 gets the
        // singular "point".
        findViewById<TextView>(R.id.tvPointEarn).text =
            "${earnedPoint}${if (earnedPoint == 1) " point" else " points"}"
        DonateActivity.needFinish = true
        DonatePaymentMethodsActivity.needFinish = true

        val id = FundraiserDetailActivity.fundraiser.id
        HomeFragment.needReloadForId = id
        FundraisersFragment.needReloadForId = id
        FavouritesFragment.needReloadForId = id
        MyFundraisersActivity.needReloadForId = id
    }

    override fun onStart() {
        super.onStart()

        mViewModelLogin.getMyPoints()
        // The observer ignores the emitted value and reads GlobalStorage.myPoints instead, showing
        // 0 when myPoints or its available_point is null.
        mViewModelLogin.isGetPointsSuccess.observe(this, { isGetPointSuccess ->
            findViewById<TextView>(R.id.tvTotalPoints).text =
                "${GlobalStorage.myPoints?.available_point?.toInt() ?: 0} points"
        })

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { back() }
        findViewById<LinearLayout>(R.id.lnBackHome).setOnClickListener {
            finishAffinity()
            goHome()
        }
    }
}
