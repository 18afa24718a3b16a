/*
 * Collects a phone number for a password reset, reformatting the field on every edit and enabling
 * Next only once the number holds exactly 10 unformatted digits. Next sends the unformatted number
 * to the view model, whose loading and error LiveData show a spinner or an alert. When
 * isForgotSuccess emits, goForgotPassPhoneOTP stores the number in the companion field and
 * GlobalStorage, opens the OTP screen, and this activity finishes.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_forgot_password_phone.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage

import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPassword_NumberPhoneActivity : BaseActivity() {

    private val mViewModel: ForgotPasswordViewModel by viewModel()

    companion object {
        // Declared lateinit, so reading it before onCreate assigns it throws
        // UninitializedPropertyAccessException; onCreate resets it to an empty string on each
        // creation.
        lateinit var phone : String
    }

    private var lastPhone: String = ""
    private fun bindViewModel() {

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

        // The subscription is held in disposeBag. goForgotPassPhoneOTP runs before finish, so it
        // still reads the current text of edPhone.
        disposeBag.add(mViewModel.isForgotSuccess.subscribe {
            goForgotPassPhoneOTP()
            finish()
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_phone)

        phone = ""

        lnNext.isEnabled = false
        tvTitle.text = "Forgot password?"
        lnNext.setOnClickListener {
            mViewModel.forgotPasswordWithPhone(Utils.getUnformatedPhoneNumber(edPhone.text.toString()))
        }

        ivBack.setOnClickListener {
            back()
        }

        edPhone.addTextChangedListener(object : TextWatcher {


            // This holds the edit start recorded in beforeTextChanged, but only when start is
            // above 0. It is reset to 0 after each reformat, so an edit at position 0 leaves it at
            // 0.
            var currentSelection = 0
            var lastValue = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (start > 0) currentSelection = start
            }

            override fun afterTextChanged(s: Editable) {
                // This guard stops a loop. The clear and append below fire this callback again,
                // first with empty text and then with text equal to lastValue, and both of those
                // passes skip the block.
                if (s.toString() != lastValue && s.length > 0) {
                    var noDigitCharacter: Char? = null;
                    // Only the last character of the previous text is checked, and only when the
                    // text got shorter.
                    if (lastValue.length > s.toString().length) {
                        noDigitCharacter = lastValue.last()
                    }
                    var str2 = s.toString()
                    if (noDigitCharacter != null && Character.isDigit(noDigitCharacter) == false) {
                        // therefore a symbol was removed and we need to process this a bit smarter
                        //only if cursor is at end of string
                        if (currentSelection == s.length) {
                            // When the cursor is at the end, trailing non-digits are stripped and
                            // then one more digit is removed. So backspacing over a separator also
                            // deletes the digit before it.
                            var isDeletingBack = true
                            while (isDeletingBack) {
                                if (Character.isDigit(str2.last())) {
                                    isDeletingBack = false
                                } else {
                                    //Here we need to remove any character until we reach a digit again
                                    str2 = str2.substring(0, str2.length - 1)
                                }
                            }
                            //And at last remove one digit
                            str2 = str2.substring(0, str2.length - 1)
                        }
                    }

                    str2 = Utils.formatPhoneNumber(str2)
                    // This compares the raw lengths before formatting, so any growth in length
                    // counts as an insert.
                    val isInsert = s.toString().length > lastValue.length
                    lastValue = str2
                    edPhone.text.clear()
                    edPhone.append(str2)

                    if (isInsert) {
                        // After an insert, the cursor goes one past the edit start. The loops
                        // below then push it past any separators, clamped to the text length.
                        var finalSelection = currentSelection + 1

                        edPhone.setSelection(Math.min(edPhone.text.length, finalSelection))

                        //Moving past symbols that precede the cursor
                        while (finalSelection - 1 < edPhone.text.length && !Character.isDigit(edPhone.text.get(finalSelection - 1))) {
                            finalSelection += 1;
                            edPhone.setSelection(Math.min(edPhone.text.length, finalSelection))
                        }
                        //Moving to next number that is not "-" and "(", without going out of bounds
                        while (finalSelection < edPhone.text.length && !Character.isDigit(edPhone.text.get(finalSelection))) {
                            finalSelection += 1;
                            edPhone.setSelection(Math.min(edPhone.text.length, finalSelection))
                        }
                    } else {
                        // On a deletion, the cursor returns to the edit start, clamped to the new
                        // length.
                        edPhone.setSelection(Math.min(edPhone.text.length, currentSelection))
                    }
                    //Reset currentSelection to 0 after computing
                    currentSelection = 0;
                }
                // This check runs on every callback, including the clear and append passes. For
                // example, 10 digits enable Next at full opacity, while 9 digits disable it at 0.3
                // opacity.
                val phone = Utils.formatPhoneNumber(edPhone.text.toString())
                if (Utils.getUnformatedPhoneNumber(phone).length == 10) {
                    lnNext.isEnabled = true
                    lnNext.alpha = 1f
                } else {
                    lnNext.isEnabled = false
                    lnNext.alpha = 0.3f
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        bindViewModel()
    }

    override fun onResume() {
        super.onResume()
        // The focus and keyboard request is posted 300 ms after every resume, so coming back to
        // this screen reopens the keyboard on the field.
        Handler().postDelayed({
            edPhone.requestFocus()
            showKeyboard(edPhone)
        }, 300L) //Time is in miliseconds
    }

    fun goForgotPassPhoneOTP(){
        // The number is read again from the field when the call succeeds, stripped of formatting,
        // and then shared through both the companion field and GlobalStorage.
        phone = Utils.getUnformatedPhoneNumber(edPhone.text.toString())
        GlobalStorage.setResettingUsername(phone)
        val intent = Intent(this, ForgotPassword_NumberPhoneOTPActivity::class.java)
        startActivity(intent)
    }
}
