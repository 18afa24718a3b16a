/*
 * Runs the OTP step of phone-based password reset. The phone number lives in
 * ForgotPassword_NumberPhoneActivity's companion and is saved and restored through the instance
 * state bundle. A 61-second countdown holds back the resend link. The Next button becomes active
 * only once the OTP view reports a complete code. Next sends that code and the phone to the view
 * model, and its success signal opens the new-password screen.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.os.Bundle
import android.os.CountDownTimer
import android.content.Intent

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import `in`.aabhasjindal.otptextview.OTPListener

import kotlinx.android.synthetic.main.activity_forgot_password_phone_otp.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.util.Utils

import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPassword_NumberPhoneOTPActivity : BaseActivity() {
    /**
     * Created in onCreate before bindViewModel runs, so it is initialized before the success
     * subscription can cancel it.
     */
    private lateinit var countDownTimer: CountDownTimer

    companion object {
        var tokenResetPass: String = ""
    }

    private val mViewModel: ForgotPasswordViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone_otp)
        // Next stays disabled until onOTPComplete enables it.
        lnNext.isEnabled = false
        // The companion field does not survive process death, so the phone saved in
        // onSaveInstanceState is written back before it is displayed or sent.
        savedInstanceState?.getString("phone")?.let { ForgotPassword_NumberPhoneActivity.phone = it }
        tvPhone.text = Utils.formatPhoneNumber( ForgotPassword_NumberPhoneActivity.phone)

        // The companion value outlives this screen, so it is cleared on each create so a token
        // from an earlier attempt is never reused.
        tokenResetPass = ""

        countDownTimer = object : CountDownTimer(61000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 60999 ms shows as 60.
                tvResendOTP.text = "Resend SMS in " + millisUntilFinished / 1000
            }

            // This is the only place in this class that enables the resend link and turns it blue.
            override fun onFinish() {
                tvResendOTP.text = "Resend code to the same phone number"
                tvResendOTP.setTextColor(ContextCompat.getColor(this@ForgotPassword_NumberPhoneOTPActivity ,R.color.colorBlue2))
                tvResendOTP.isEnabled = true

            }
        }
        countDownTimer.start()

        bindViewModel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("phone", ForgotPassword_NumberPhoneActivity.phone)
    }

    override fun onStart() {
        super.onStart()

        // setOnClickListener replaces any earlier listener, so running this again on each onStart
        // does not stack handlers.
        lnNext.setOnClickListener {
            mViewModel.forgotPasswordVerifyOTP(otp_view.otp, ForgotPassword_NumberPhoneActivity.phone)
        }

        otp_view.setOtpListener(object : OTPListener {
            // Any edit resets Next to its grey, disabled state, so a code that is no longer
            // complete cannot be submitted.
            override fun onInteractionListener() {
                lnNext.background =
                    ContextCompat.getDrawable(applicationContext, R.drawable.background_grey_button)
                tvNext.setTextColor(ContextCompat.getColor(applicationContext, R.color.light_gray3))
                lnNext.isEnabled = false
            }

            override fun onOTPComplete(otp: String) {
                lnNext.background =
                    ContextCompat.getDrawable(applicationContext, R.drawable.background_red_button)
                tvNext.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                lnNext.isEnabled = true
            }
        })

        ivBack.setOnClickListener {
            back()
        }

        tvResendOTP.setOnClickListener {
            // The resend uses the same stored phone number as the verify call.
            mViewModel.forgotPasswordResendOTPPhone(ForgotPassword_NumberPhoneActivity.phone)
        }

    }

    private fun bindViewModel() {
        // LiveData observers are tied to this activity's lifecycle. The Rx subscriptions below go
        // into disposeBag instead.
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading() else hideLoading()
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

        disposeBag.add(
            mViewModel.isForgotSuccess.subscribe {
                // Cancelling stops a later onFinish from updating views on this screen after it
                // has been left.
                countDownTimer.cancel()
                goForgotPassNewPassword()
            }
        )

        disposeBag.add(
            mViewModel.isResendSuccess.subscribe {

            }

        )
    }

    fun goForgotPassNewPassword() {
        startActivity(Intent(this, ForgotPassword_NewPasswordActivity::class.java))
        // Finishing removes the OTP screen, so going back from the new-password screen skips it.
        finish()
    }


}
