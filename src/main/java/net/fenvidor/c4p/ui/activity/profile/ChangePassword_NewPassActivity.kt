/*
 * Lets the user type a new password and a confirmation, checks both as they change, and submits
 * the change through a view model. Text watchers and focus listeners call validatePass and
 * validatePassConfirm, which set two validity flags and show or hide error labels; validateAll
 * then shows the Next button only when both flags are true. Next sends
 * ChangePassword_PassActivity.password and the confirmation text to mViewModel.changePassword.
 * Loading, errors and success come back through LiveData and an Rx stream, and success opens
 * ChangePasswordSuccessActivity and closes this screen.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_update_new_password.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringPattern
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ChangePassword_NewPassActivity: BaseActivity() {
    /**
     * Lazy, so the view model is fetched through Koin on first use, which is bindViewModel at the
     * end of onCreate.
     */
    private val mViewModel by lazy { getViewModel<ChangePasswordViewModel>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_new_password)

        ivBack.setOnClickListener { back() }

        edPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Passing true selects typing mode: a nonempty invalid password shows its error
                // only once it is longer than 2 characters.
                validatePass(true)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        edPassword.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Passing false on focus loss shows the error for any nonempty invalid value, with
                // no length threshold.
                validatePass(false)
            }
        }

        edPasswordConfirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                validatePassConfirm(true)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        edPasswordConfirm.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                validatePassConfirm(false)
            }
        }



        btnShowHidePassword1.setOnClickListener {
            showHidePassword1()
        }

        btnShowHidePassword2.setOnClickListener {
            showHidePassword2()
        }

        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Runs before the click listener is set, so the Next button starts out matching the
        // current flags.
        validateAll()

        lnNext.setOnClickListener {
            // The first argument is read from ChangePassword_PassActivity, not from edPassword;
            // the confirmation text equals edPassword only when both checks have passed and Next
            // is visible.
            mViewModel.changePassword(
                ChangePassword_PassActivity.password,
                edPasswordConfirm.text.toString()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // When the success screen has set its flag, returning here closes this screen too.
        if (ChangePasswordSuccessActivity.isChangePasswordSuccess) {
            finish()
        }
    }

    // ShowHides password
    private fun showHidePassword1() {
        // Anything other than a PasswordTransformationMethod counts as revealed, so this branch
        // masks the text again and relabels the button.
        if (edPassword.transformationMethod !is PasswordTransformationMethod) {
            edPassword.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword1.text = getString(R.string.show)
        } else {
            edPassword.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword1.text = getString(R.string.hide)
        }
        // Changing the transformation method can move the cursor, so it is put back at the end of
        // the text.
        edPassword.setSelection(edPassword.text.length)
    }
    private fun showHidePassword2() {
        if (edPasswordConfirm.transformationMethod !is PasswordTransformationMethod) {
            edPasswordConfirm.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword2.text = getString(R.string.show)
        } else {
            edPasswordConfirm.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword2.text = getString(R.string.hide)
        }
        edPasswordConfirm.setSelection(edPasswordConfirm.text.length)
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        })
        // A missing message becomes an empty string, and the alert still appears.
        mViewModel.error.observe(this, Observer { error ->
            showWrongPassAlertDialog(error.localizedMessage.orEmpty())
        })
        mViewModel.errorResId.observe(this, Observer { errorRes ->
            showWrongPassAlertDialog(getString(errorRes))
        })
        // The subscription goes into disposeBag, so it ends whenever the base class clears that
        // bag.
        disposeBag.add(
            mViewModel.changePassSuccess
                .subscribe {
                    val intent = Intent(this, ChangePasswordSuccessActivity::class.java)
                    startActivity(intent)
                    finish()
                }
        )
    }

    // Validate
    private var validPassword = false
    /**
     * Both flags start false, so Next stays hidden until both checks pass.
     */
    private var validConfirmPassword = false

    fun validatePass(focus: Boolean) {
        // Check password
        if(!isValidPassword(edPassword.text.toString())) {
            validPassword = false
            if(edPassword.text.toString().isNotEmpty()) {
                if(focus) {
                    // Example in typing mode: "ab" (length 2) keeps the error hidden, and "abc"
                    // shows it if it fails the pattern.
                    if (edPassword.text.length > 2) {
                        showError1()
                    } else {
                        hideError1()
                    }
                } else {
                    showError1()
                }
            } else {
                hideError1()
            }

            // The message is set on every failed check, even when the label stays hidden.
            tvError1.text = getString(R.string.create_account_check_8_characters)
        } else {
            validPassword = true
            hideError1()
        }

        // The confirmation is checked again after every password change, with the mode inverted:
        // while the user types here, any nonempty mismatched confirmation shows its error at once.
        validatePassConfirm(!focus)

        validateAll()
    }
    fun validatePassConfirm(focus: Boolean) {
        // Check confirm password
        if(edPassword.text.toString() == edPasswordConfirm.text.toString()) {
            validConfirmPassword = true
            hideError2()
        } else {
            validConfirmPassword = false
            if(edPasswordConfirm.text.toString().isNotEmpty()) {
                if(focus) {
                    if (edPasswordConfirm.text.length > 2) {
                        showError2()
                    } else {
                        hideError2()
                    }
                } else {
                    showError2()
                }
            } else {
                hideError2()
            }

            tvError2.text = getString(R.string.create_account_check_confirm_password)
        }

        validateAll()

    }

    fun validateAll() {
        // Example: a valid password with a mismatched confirmation leaves validConfirmPassword
        // false, so Next is hidden.
        if(validPassword && validConfirmPassword) {
            lnNext.alpha = 1f
            lnNext.visibility = View.VISIBLE
        } else {
            lnNext.alpha = 0.3f
            lnNext.visibility = View.GONE
        }
    }


    // Error views
    fun showError1() {
        tvError1.visibility = View.VISIBLE
    }

    fun hideError1() {
        tvError1.visibility = View.GONE
    }

    fun showError2() {
        tvError2.visibility = View.VISIBLE
    }

    fun hideError2() {
        tvError2.visibility = View.GONE
    }

    fun showWrongPassAlertDialog(string: String) {
        // Dismissing the alert closes this screen.
        showSimpleAlert(string) {
            finish()
        }
    }

    // Password validate regex
    fun isValidPassword(password_string: String): Boolean {
        // Builds the regex on every call; matches requires the whole string to fit the pattern.
        return StringPattern.PATTERN_PASSWORD.toRegex().matches(password_string)
    }
}
