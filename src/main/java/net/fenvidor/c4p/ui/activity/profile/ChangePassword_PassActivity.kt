/*
 * Collects the user's current password as the first step of a password change and hands off to
 * ChangePassword_NewPassActivity. On Next, the typed text is copied into the companion's password
 * field, so it outlives this activity instance while the next screen runs. A text watcher and the
 * lifecycle callbacks all call validateAll, which hides the Next control whenever the field is
 * empty. Each resume clears the field, unless ChangePasswordSuccessActivity has raised its flag,
 * in which case this screen resets the flag and closes itself.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import kotlinx.android.synthetic.main.activity_update_password.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back

class ChangePassword_PassActivity : BaseActivity() {

    companion object {
        /**
         * Shared by all instances in the process; this file sets it only when Next is tapped and
         * never clears it.
         */
        var password = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)

        ivBack.setOnClickListener { back(this) }

        lnNext.setOnClickListener {
            password = edPassword.text.toString()

            goUpdateNewPassword()
        }

        edPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                validateAll()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        btnShowHidePassword.setOnClickListener {
            showHidePassword()
        }
    }

    override fun onStart() {
        super.onStart()

        // Each start re-masks the text and resets the label, so a revealed password does not stay
        // revealed from an earlier visit.
        edPassword.transformationMethod = PasswordTransformationMethod()
        btnShowHidePassword.text = getString(R.string.show)

        validateAll()
    }

    private fun showHidePassword() {
        // Any method other than password masking counts as revealed, so this branch flips it back
        // to masked.
        if (edPassword.transformationMethod !is PasswordTransformationMethod) {
            edPassword.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword.text = getString(R.string.show)
        } else {
            edPassword.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword.text = getString(R.string.hide)
        }

        // move cursor to end
        edPassword.setSelection(edPassword.text.length)
    }

    override fun onResume() {
        super.onResume()

        // leave this screen once the password change has completed
        if (ChangePasswordSuccessActivity.isChangePasswordSuccess) {
            ChangePasswordSuccessActivity.isChangePasswordSuccess = false
            finish()
            return
        }

        // Coming back from the next screen also lands here, so the user must retype the password
        // before Next shows again.
        edPassword.text.clear()

        edPassword.requestFocus()

        validateAll()
    }

    fun goUpdateNewPassword() {
        startActivity(Intent(this, ChangePassword_NewPassActivity::class.java))
    }

    fun validateAll() {
        if (edPassword.text == null || edPassword.text.isEmpty()) {
            lnNext.alpha = 0.3f
            lnNext.visibility = View.GONE
        } else {
            lnNext.alpha = 1f
            lnNext.visibility = View.VISIBLE
        }
    }

}
