/*
 * Shows the confirmation screen after an email change and offers to resend the verification email
 * after a countdown. onCreate starts a 61-second timer that unlocks the resend link and subscribes
 * to the view model's loading and error streams. Each onStart rebuilds the message, using the
 * pending address in UpdateEmailActivity.newEmail or, if that is empty, the profile's current
 * email. It also wires the click handlers. Resend asks the view model for a resend whose type
 * depends on that same check. Try-to-login clears the saved session and restarts the app at
 * StartupActivity.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_create_account_email_success.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccountViewModel

class UpdateEmailSuccessActivity : BaseActivity() {
    private val mViewModel: CreateAccountViewModel by viewModel()
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account_email_success)
        changeStatusBarColorWhite()
        // Ticks once per second; integer division truncates the label, so 59_400 ms left shows 59.
        countDownTimer = object : CountDownTimer(61_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendEmail.text = "Resend email in ${millisUntilFinished / 1000}"
            }

            override fun onFinish() {
                tvResendEmail.text = "Resend email to same address"
                tvResendEmail.setTextColor(ContextCompat.getColor(this@UpdateEmailSuccessActivity, R.color.colorBlue2))
                // The link is enabled only when the countdown ends, so taps then reach the resend
                // listener set in onStart.
                tvResendEmail.isEnabled = true
            }
        }
        countDownTimer?.start()
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        if (GlobalStorage.profile != null) {
            var email = GlobalStorage.profile?.email ?: ""
            // Without a pending new address the message refers to the current profile email
            if (UpdateEmailActivity.newEmail.isEmpty()) {
                // Passes the address, the full message and the address's start index within that
                // message, with ivEmail as the target view.
                Utils.makeTextBoldAndColor2(
                    this,
                    email,
                    String.format(getString(R.string.string_update_email_success), email),
                    String.format(getString(R.string.string_update_email_success), email).indexOf(email),
                    ivEmail
                )
            } else Utils.makeTextBoldAndColor2(
                this,
                UpdateEmailActivity.newEmail,
                String.format(getString(R.string.string_update_email_success_new_email), UpdateEmailActivity.newEmail),
                String.format(getString(R.string.string_update_email_success_new_email), UpdateEmailActivity.newEmail)
                    .indexOf(UpdateEmailActivity.newEmail),
                ivEmail
            )
        }
        // Listeners are set in onStart, so each return to the foreground assigns them again and
        // replaces the earlier ones.
        tvResendEmail.setOnClickListener {
            if (UpdateEmailActivity.newEmail.isEmpty())
                // The resend type follows the same empty check that chose the message, so the
                // email sent matches the text shown.
                mViewModel.resendEmail("change_email")
            else mViewModel.resendEmail("verify_new_email")
        }
        tvShowResend.setOnClickListener {
            tvShowResend.visibility = View.GONE
            tvResendEmail.visibility = View.VISIBLE
        }
        tvTryToLogin.setOnClickListener {
            // Both the in-memory profile and the stored prefs are cleared before restarting, so
            // startup runs without the old session.
            GlobalStorage.profile = null
            UserPrefs.clear()
            goStartUp()
        }
        ivBack.setOnClickListener {
            back()
        }
    }

    fun goStartUp() {
        val intent = Intent(this, StartupActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        LoginWithFBGoogleActivity.isBackToSetting = false
        startActivity(intent)
    }

    private fun bindViewModel() {
        // true shows the loading indicator and false hides it.
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer { showSimpleAlert(it.localizedMessage) })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        mViewModel.errorResIdString.observe(this, Observer {
            showSimpleAlert(getStringResourceByName(it))
        })

        // Only the subscription is kept in disposeBag; the success value itself is ignored.
        disposeBag.add(
            mViewModel.isResendEmailSuccess.subscribe { }
        )

    }
}
