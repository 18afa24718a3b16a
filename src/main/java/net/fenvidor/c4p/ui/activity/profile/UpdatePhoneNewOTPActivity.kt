/*
 * Lets the user enter the one-time code sent to a new phone number, and moves to a success screen
 * once it is confirmed. onCreate shows the formatted newPhone, starts a resend countdown and binds
 * the view-model streams. onStart attaches the click and code-entry listeners. A complete code
 * enables Next, which asks the view model to verify. A verify success starts a profile fetch, and
 * that fetch's success opens UpdatePhoneSuccessActivity and finishes this screen.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import `in`.aabhasjindal.otptextview.OTPListener
import kotlinx.android.synthetic.main.activity_forgot_password_phone_otp.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.register.CreateAccountViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UpdatePhoneNewOTPActivity : BaseActivity() {

    companion object {
        /**
         * Read in onCreate to fill tvPhone, so it must hold the number before this activity is
         * created; as a companion field it is shared by every instance.
         */
        var newPhone = ""
    }

    private var countDownTimer: CountDownTimer? = null

    private val mViewModel: CreateAccountViewModel by lazy {
        getViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone_otp)
        // Next stays disabled until the OTP view reports a complete code through onOTPComplete.
        lnNext.isEnabled = false
        tvTitle.text = getString(R.string.string_title_update_new_phone)
        tvPhone.text = Utils.formatPhoneNumber(newPhone)
        // Runs for 61 seconds with one-second ticks; integer division truncates, so 59999 ms left
        // shows as 59.
        countDownTimer = object : CountDownTimer(61000L, 1000.toLong()) {

            override fun onTick(millisUntilFinished: Long) {
                tvResendOTP.text = "Resend SMS in " + millisUntilFinished / 1000
            }

            // When the countdown ends, the resend label is recoloured and enabled, so it works as
            // a resend action.
            override fun onFinish() {
                tvResendOTP.text = "Resend code to the same phone number"
                tvResendOTP.setTextColor(ContextCompat.getColor(this@UpdatePhoneNewOTPActivity, R.color.colorBlue2))
                tvResendOTP.isEnabled = true
            }
        }
        countDownTimer?.start()

        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        lnNext.setOnClickListener {
            mViewModel.verifyOTPNewPhone(otp_view.otp)
        }
        otp_view.setOtpListener(object : OTPListener {
            // Any edit resets Next to grey and disabled, so a code changed after completion cannot
            // be submitted until it is complete again.
            override fun onInteractionListener() {
                lnNext.background =
                    ContextCompat.getDrawable(applicationContext, R.drawable.background_grey_button)
                tvNext.setTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.light_gray3
                    )
                )
                lnNext.isEnabled = false
            }

            override fun onOTPComplete(otp: String) {
                lnNext.background =
                    ContextCompat.getDrawable(applicationContext, R.drawable.background_red_button)
                tvNext.setTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.white
                    )
                )
                lnNext.isEnabled = true
            }
        })

        ivBack.setOnClickListener {
            this@UpdatePhoneNewOTPActivity.back()
        }
        tvResendOTP.setOnClickListener {
            mViewModel.resendOTP("verify_new_phone_number")
        }
    }

    private fun bindViewModel() {
        // LiveData observers are tied to this activity's lifecycle, while the Rx subscriptions
        // below are kept in disposeBag.
        mViewModel.loading.observe(this, {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })
        mViewModel.error.observe(this, {
            this@UpdatePhoneNewOTPActivity.showSimpleAlert(it.localizedMessage)
        })
        mViewModel.errorResId.observe(this, {
            this@UpdatePhoneNewOTPActivity.showSimpleAlert(getString(it))
        })
        mViewModel.errorResIdString.observe(this, {
            this@UpdatePhoneNewOTPActivity.showSimpleAlert(
                this@UpdatePhoneNewOTPActivity.getStringResourceByName(it)
            )
        })
        // Verification alone does not finish the flow: the profile is reloaded first, and only its
        // success leads to goPhoneSuccess.
        disposeBag.add(mViewModel.isVerifySuccess.subscribe {
            mViewModel.getProfile()
        })

        disposeBag.add(mViewModel.isGetProfileSuccess.subscribe {
            goPhoneSuccess()
        })

        disposeBag.add(mViewModel.isResendOTPSuccess.subscribe {
        })

    }

    /**
     * Finishing removes this OTP screen from the back stack, so Back from the success screen does
     * not return here.
     */
    private fun goPhoneSuccess() {
        this.startActivity(Intent(this, UpdatePhoneSuccessActivity::class.java))
        this.finish()
    }
}
