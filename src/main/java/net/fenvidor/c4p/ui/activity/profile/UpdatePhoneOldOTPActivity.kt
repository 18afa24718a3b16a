/*
 * Lets the user confirm their current phone number with an SMS code before moving on to the screen
 * for the new number. onCreate fills in the title and the stored phone number, starts a resend
 * countdown and binds the view model streams. onStart wires up the code field, the Next button and
 * the resend control. A successful verification event opens UpdatePhoneNewOTPActivity and closes
 * this screen.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView

import io.reactivex.functions.Consumer

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.register.CreateAccountViewModel

class UpdatePhoneOldOTPActivity : BaseActivity() {
    private val mViewModel: CreateAccountViewModel by viewModel()
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone_otp)
        // Next starts disabled and only onOTPComplete enables it, so an empty or partial code
        // cannot be submitted.
        findViewById<LinearLayout>(R.id.lnNext).isEnabled = false
        findViewById<TextView>(R.id.tvTitle).text = this.getString(R.string.string_title_update_old_phone)
        // The phone number is shown only when the stored profile has a non-empty number; otherwise
        // the layout's own text stays.
        if (GlobalStorage.profile != null && GlobalStorage.profile!!.phoneNumber != null && GlobalStorage.profile!!.phoneNumber!!.isNotEmpty()) {
            findViewById<TextView>(R.id.tvPhone).text = Utils.formatPhoneNumber(GlobalStorage.profile!!.phoneNumber!!)
        }
        // The timer runs for 61000 ms and ticks every 1000 ms, so the first tick shows about 60
        // seconds.
        countDownTimer = object: CountDownTimer(61000, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.tvResendOTP).text = "Resend code to the same phone number"
                findViewById<TextView>(R.id.tvResendOTP).setTextColor(ContextCompat.getColor(this@UpdatePhoneOldOTPActivity, R.color.colorBlue2))
                // The resend text becomes clickable only here, once the countdown has finished.
                findViewById<TextView>(R.id.tvResendOTP).isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, so 59500 ms left is shown as 59.
                findViewById<TextView>(R.id.tvResendOTP).text = "Resend SMS in ${millisUntilFinished / 1000}"
            }
        }
        countDownTimer?.start()

        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // These listeners are set in onStart, so each restart attaches them again and replaces the
        // earlier ones. Next sends whatever code the OTP view holds at the moment of the click.
        findViewById<LinearLayout>(R.id.lnNext).setOnClickListener { mViewModel.verifyOTPOldPhone(findViewById<OtpTextView>(R.id.otp_view).otp) }
        findViewById<OtpTextView>(R.id.otp_view).setOtpListener(object : OTPListener {
            // Any edit greys out and disables Next until the view reports a complete code again.
            override fun onInteractionListener() { // code being edited: disable Next until complete
                findViewById<LinearLayout>(R.id.lnNext).background = ContextCompat.getDrawable(applicationContext, R.drawable.background_grey_button)
                findViewById<TextView>(R.id.tvNext).setTextColor(ContextCompat.getColor(applicationContext, R.color.light_gray3))
                findViewById<LinearLayout>(R.id.lnNext).isEnabled = false
            }

            override fun onOTPComplete(otp: String) {
                findViewById<LinearLayout>(R.id.lnNext).background = ContextCompat.getDrawable(applicationContext, R.drawable.background_red_button)
                findViewById<TextView>(R.id.tvNext).setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                findViewById<LinearLayout>(R.id.lnNext).isEnabled = true
            }
        })
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { back() }
        findViewById<TextView>(R.id.tvResendOTP).setOnClickListener {
            // Passes "change_phone_number" as the resend purpose; its success event is subscribed
            // below but does nothing.
            mViewModel.resendOTP("change_phone_number")
        }
    }

    // BIND VIEWMODEL START
    private fun bindViewModel() {
        // A null or false value hides the loading overlay, and only true shows it.
        mViewModel.loading.observe(this, Observer { b ->
            if (b == true) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer { error -> showSimpleAlert(error.localizedMessage) })
        mViewModel.errorResId.observe(this, Observer { error -> showSimpleAlert(this.getString(error)) })
        mViewModel.errorResIdString.observe(this, Observer { error -> showSimpleAlert(getStringResourceByName(error)) })

        // Each isVerifySuccess emission navigates forward, and disposeBag keeps both
        // subscriptions.
        disposeBag.add(mViewModel.isVerifySuccess.subscribe(Consumer { goVerifyNewPhone() }))
        disposeBag.add(mViewModel.isResendOTPSuccess.subscribe(Consumer {  }))
    }
    // BIND VIEWMODEL END

    private fun goVerifyNewPhone() {
        val intent = Intent(this, UpdatePhoneNewOTPActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so going back from the new-number screen does not return
        // to the old-number code.
        finish()
    }

}
