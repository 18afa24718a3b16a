/*
 * Confirms that a reset email was sent to the address in GlobalStorage.resettingEmail and shows it
 * highlighted in the message. A one-minute countdown runs in the resend label, and its onFinish
 * re-enables that label. Tapping tvShowResend reveals the resend and try-to-login options. Resend
 * calls the shared view model, whose loading and error streams are shown as on the email screen.
 * Try-to-login drops the stored profile and prefs and restarts the app at the startup screen in a
 * fresh task.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_forgot_password_email_success.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ForgotPassword_EmailSuccessActivity : BaseActivity() {
    private val mViewModel by lazy { getViewModel<ForgotPasswordViewModel>() }
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_email_success)

        // The first tick arrives with slightly under 61000 ms left, for example 60998 / 1000 = 60
        // with integer division. So the label counts down from 60 rather than 61.
        countDownTimer = object : CountDownTimer(61000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendEmail.text = "Resend email in " + millisUntilFinished / 1000
            }

            override fun onFinish() {
                tvResendEmail.text = "Resend email"
                // Turning the label blue and enabling it lets the click listener set in onStart
                // send the email again.
                tvResendEmail.setTextColor(ContextCompat.getColor(this@ForgotPassword_EmailSuccessActivity, R.color.colorBlue2))
                tvResendEmail.isEnabled = true
            }
        }

        countDownTimer?.start()
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Listeners and the message are rebuilt on each onStart, so resettingEmail is read again
        // every time the screen becomes visible.
        ivBack.setOnClickListener { back() }

        val email = GlobalStorage.resettingEmail ?: ""
        val textTemplate = getString(R.string.forgot_password_with_email)
        val messageStr = String.format(textTemplate, email)

        val textTemplateEmail = getString(R.string.forgot_password_with_email)
        val messageStrEmail = String.format(textTemplateEmail, email)

        // This is the address's position in the formatted message, and the Utils helper uses it to
        // style that span. indexOf gives -1 if the address does not appear.
        val startIndex = messageStrEmail.indexOf(email)
        Utils.makeTextBoldAndColor2(this, email, messageStr , startIndex, tvEmail)

        tvResendEmail.setOnClickListener {
            // The resend request uses the email value captured in this onStart.
            mViewModel.forgotPasswordResendEmail(email)
        }
        tvShowResend.setOnClickListener {
            tvShowResend.visibility = View.GONE
            tvResendEmail.visibility = View.VISIBLE
            tvTryToLogin.visibility = View.VISIBLE
        }
        tvTryToLogin.setOnClickListener {
            // Clearing the in-memory profile and saved user prefs means none of the current
            // session carries into the restarted flow.
            GlobalStorage.profile = null
            UserPrefs.clear()
            goStartUp()
        }
    }

    fun goStartUp() {
        val intent = Intent(this, StartupActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK discards the whole back stack, so Back from the
        // startup screen cannot come back here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        LoginWithFBGoogleActivity.isBackToSetting = false
        startActivity(intent)
    }

    private fun bindViewModel() {
        // These observers match the email screen's, so resend progress and failures show the same
        // way.
        mViewModel.loading.observe(this, Observer { if (it) showLoading() else hideLoading() })
        mViewModel.error.observe(this, Observer { showSimpleAlert(it.localizedMessage) })
        mViewModel.errorResId.observe(this, Observer { showSimpleAlert(getString(it)) })
        mViewModel.errorResIdString.observe(this, Observer { showSimpleAlert(getStringResourceByName(it)) })

        disposeBag.add(mViewModel.isResendSuccess.subscribe {
        })
    }
}
