/*
 * Lets the user request a password-reset email. The submit button stays faded and disabled until
 * the field holds a well-formed address, and a tap passes the text to the shared
 * ForgotPasswordViewModel. The view model's loading and error LiveData drive the spinner and alert
 * dialogs. Its Rx success event saves the address in GlobalStorage, opens the confirmation screen
 * and closes this one.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_forgot_password_email.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ForgotPassword_EmailActivity : BaseActivity() {
    private val mViewModel by lazy { getViewModel<ForgotPasswordViewModel>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_email)

        bindViewModel()
        // The button starts faded to 30% and disabled, because validateAll runs only on text
        // changes and the field begins empty.
        lnSubmit.alpha = .3f
        lnSubmit.isEnabled = false
        lnSubmit.setOnClickListener {
            mViewModel.forgotPasswordWithEmail(edEmailOrPhone.text.toString())
        }
        ivBack.setOnClickListener { back() }

        edEmailOrPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The text is checked on every keystroke, so the button flips state as soon as the
                // text becomes, or stops being, a valid address.
                validateAll()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Focus the input and open the keyboard once the screen has settled
        Handler().postDelayed({
            edEmailOrPhone.requestFocus()
            showKeyboard(edEmailOrPhone)
        }, 300)
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer { if (it) showLoading() else hideLoading() })
        mViewModel.error.observe(this, Observer { showSimpleAlert(it.localizedMessage) })
        mViewModel.errorResId.observe(this, Observer { showSimpleAlert(getString(it)) })
        mViewModel.errorResIdString.observe(this, Observer { showSimpleAlert(getStringResourceByName(it)) })

        // Success arrives on an Rx stream rather than LiveData, so the subscription is kept in
        // disposeBag.
        disposeBag.add(mViewModel.isForgotSuccess.subscribe {
            goForgotPass_EmailSuccess()
            // Finishing here means Back from the success screen does not return to this form.
            finish()
        })
    }

    fun goForgotPass_EmailSuccess() {
        // The address is read from the field when success arrives and handed over through
        // GlobalStorage, not the intent. The success screen reads resettingEmail from there.
        GlobalStorage.resettingEmail = edEmailOrPhone.text.toString()
        startActivity(Intent(this, ForgotPassword_EmailSuccessActivity::class.java))
    }

    fun validateAll() {
        if (isValidEmail(edEmailOrPhone.text)) {
            lnSubmit.alpha = 1f
            lnSubmit.isEnabled = true
        } else {
            lnSubmit.alpha = .3f
            lnSubmit.isEnabled = false
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
