/*
 * Verifies the one-time SMS code entered while creating an account. The screen shows the phone
 * number from the stored profile, or the number kept by the info screen, and starts a resend
 * countdown. The Next button stays disabled until the code field reports a full entry, and Next
 * sends the code to the view model. A successful verification loads points and the profile, and
 * only a successful profile load goes home. Loading and error state come through LiveData
 * observers, while success events are Rx streams held in disposeBag.
 */
package net.fenvidor.c4p.ui.activity.register

import android.os.Bundle
import android.os.CountDownTimer

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import `in`.aabhasjindal.otptextview.OTPListener

import kotlinx.android.synthetic.main.activity_forgot_password_phone_otp.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs

class CreateAccount_NumberPhoneOTPActivity : BaseActivity() {
    private val mViewModel: CreateAccountViewModel by viewModel()

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone_otp)
        // Only onOTPComplete enables Next, so a partial code can't be submitted.
        lnNext.isEnabled = false

        // A loaded profile with a non-empty number wins. Otherwise the info screen's number is
        // used, or an empty string if that is null.
        if (GlobalStorage.profile != null && GlobalStorage.profile?.phoneNumber != null && GlobalStorage.profile?.phoneNumber?.isNotEmpty()!!) {
            tvPhone.text = Utils.formatPhoneNumber(GlobalStorage.profile?.phoneNumber!!)
        } else {
            tvPhone.text = Utils.formatPhoneNumber(CreateAccount_InforActivity.sharedPhone ?: "")
        }

        // The countdown runs for 61000 ms with 1000 ms ticks. Integer division turns 45800 ms left
        // into "45".
        countDownTimer = object : CountDownTimer(61000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendOTP.setText("Resend SMS in ${(millisUntilFinished / 1000)}")
            }

            // The resend link is enabled and turned blue only here, after the countdown ends.
            override fun onFinish() {
                tvResendOTP.setText("Resend code to the same phone number")
                tvResendOTP.setTextColor(ContextCompat.getColor(this@CreateAccount_NumberPhoneOTPActivity, R.color.colorBlue2))
                tvResendOTP.isEnabled = true
            }
        }

        countDownTimer?.start()
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // These listeners are set in onStart, so they are assigned again each time the screen
        // becomes visible.
        lnNext.setOnClickListener {
            mViewModel.verifyOTP(otp_view.otp)
        }

        otp_view.setOtpListener(object : OTPListener {
            // Any edit greys out and disables Next, so a code changed after completion must be
            // completed again before submitting.
            override fun onInteractionListener() {
                lnNext.background = ContextCompat.getDrawable(applicationContext, R.drawable.background_grey_button)
                tvNext.setTextColor(ContextCompat.getColor(applicationContext, R.color.light_gray3))
                lnNext.isEnabled = false
            }

            override fun onOTPComplete(otp: String) {
                lnNext.background = ContextCompat.getDrawable(applicationContext, R.drawable.background_red_button)
                tvNext.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                lnNext.isEnabled = true
            }

        })

        tvTryToLogin.setOnClickListener {
            // The in-memory profile and stored user prefs are cleared before going back, so no
            // data from this attempt remains.
            GlobalStorage.profile = null
            UserPrefs.clear()
            back()
        }

        ivBack.setOnClickListener {
            back()
        }
        tvResendOTP.setOnClickListener {
            // The resend request is tagged "new_account", and the countdown is not restarted here.
            mViewModel.resendOTP("new_account")
        }
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        mViewModel.errorResIdString.observe(this, Observer {
            showSimpleAlert(getStringResourceByName(it))
        })

        // Points and profile are requested together, but navigation waits only on the profile
        // result.
        disposeBag.add(mViewModel.isVerifySuccess
                .subscribe {
                    mViewModel.getMyPoints()
                    mViewModel.getProfile()
                })

        disposeBag.add(mViewModel.isGetProfileSuccess.subscribe {
            goHome()
        })

        disposeBag.add(mViewModel.isResendOTPSuccess.subscribe {

        })
    }

}
