/*
 * Shows the confirmation screen after an account email is sent, with a 61-second countdown before
 * the resend link becomes active. onCreate starts the timer and subscribes to the view model's
 * loading and error streams. onStart highlights the email inside the message and wires the click
 * handlers. Tapping resend calls the view model, while "try to login" wipes the stored user and
 * restarts the app task at the startup screen.
 */
package net.fenvidor.c4p.ui.activity.register

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_create_account_email_success.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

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

class CreateAccount_EmailSuccessActivity : BaseActivity() {

    private val mViewModel by lazy {
        getViewModel<CreateAccountViewModel>()
    }

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account_email_success)
        // The timer ticks every second for 61 seconds. Integer division drops the leftover
        // milliseconds, so 45500 remaining shows as 45.
        countDownTimer = object : CountDownTimer(1000 * 61, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendEmail.text =  "Resend email in ${millisUntilFinished / 1000}"
            }
            override fun onFinish() {
                tvResendEmail.text = "Resend email to same address"
                // Only the finish step restyles and enables the link; each tick changes just its
                // text.
                tvResendEmail.setTextColor(ContextCompat.getColor(this@CreateAccount_EmailSuccessActivity, R.color.colorBlue2))
                tvResendEmail.isEnabled = true
            }
        }
        countDownTimer?.start()
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // The profile email takes precedence over the email shared by the account info screen.
        if (GlobalStorage.profile != null || CreateAccount_InforActivity.sharedEmail != null){
            val email = GlobalStorage.profile?.email ?:  CreateAccount_InforActivity.sharedEmail ?: ""
            val total = String.format(getString(R.string.string_update_email_success), email)
            val index = String.format(getString(R.string.string_update_email_success), email).indexOf(email)
            Utils.makeTextBoldAndColor2(this, email, total, index, ivEmail)
        }

        // setOnClickListener replaces any earlier listener, so repeating onStart does not stack
        // handlers.
        tvResendEmail.setOnClickListener{
            mViewModel.resendEmail("new_account")
        }

        tvShowResend.setOnClickListener{

            // Swaps the show link for the resend and login options.
            tvShowResend.visibility = View.GONE
            tvResendEmail.visibility = View.VISIBLE
            tvTryToLogin.visibility = View.VISIBLE
        }

        tvTryToLogin.setOnClickListener{
            // Clears the in-memory profile and the saved user prefs before leaving this screen.
            GlobalStorage.profile = null
            UserPrefs.clear()
            goStartUp()
        }
        ivBack.setOnClickListener{
            back()
        }
    }

    fun goStartUp(){
        // CLEAR_TASK together with NEW_TASK discards every activity in the task, which leaves
        // StartupActivity as the only one.
        val intent = Intent(this, StartupActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        LoginWithFBGoogleActivity.isBackToSetting = false
        startActivity(intent)

    }

    /**
     * Called once from onCreate with this activity as the lifecycle owner, so each LiveData
     * observer stops when the activity is destroyed.
     */
    private fun bindViewModel(){
        mViewModel.loading.observe(this, Observer {
            if (it)
                showLoading()
            else
                hideLoading()
        })

        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer { error ->
            showSimpleAlert(getString(error))
        })

        // This stream carries a resource name that is looked up by name, whereas errorResId
        // carries a resource id.
        mViewModel.errorResIdString.observe(this, Observer { error ->
            showSimpleAlert(getStringResourceByName(error))
        })

        // The result is not used here; the subscription is only kept in the dispose bag
        disposeBag.add(mViewModel.isResendEmailSuccess
            .subscribe{
            })
    }
}
