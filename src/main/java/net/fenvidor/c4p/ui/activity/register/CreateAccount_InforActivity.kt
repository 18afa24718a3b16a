/*
 * Drives a sign-up form for first name, last name, an email-or-phone field, a password with
 * confirmation, and an optional referral code. Each field's text watcher and focus listener update
 * one of five has* flags and its error line, then call validateAll, which turns Next on only when
 * all five are true. Next sends the email field's contents to the view model's register either as
 * a phone number or as an email, depending on whether the unformatted text is digits only.
 * Loading, errors and success come back through LiveData observers and a createAccountSuccess
 * subscription, which opens the OTP screen or the email-success screen. The referral code is read
 * from UserPrefs when the screen is created and again in onRefCodeReceived.
 */
package net.fenvidor.c4p.ui.activity.register

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_create_account.*

import kotlin.math.min

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringPattern
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.login.LoginWithEmailActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity

/**
 * Its state is the five flags plus the widgets from the synthetic layout import, so every
 * validator both reads and writes views and must run on the main thread.
 */
class CreateAccount_InforActivity : BaseActivity() {

    private val mViewModel: CreateAccountViewModel by viewModel()

    /**
     * These flags are written only by the field listeners and validators below and read only by
     * validateAll, so a new required field needs a flag here and a term in validateAll's
     * condition.
     */
    var hasFirstName: Boolean = false
    var hasLastName: Boolean = false
    var hasEmail: Boolean = false
    var hasPass: Boolean = false
    var hasConfirmPass: Boolean = false

    /**
     * These are static, so they outlive this activity after finish and keep the last value
     * submitted from Next; nothing in this class clears them.
     */
    companion object {
        var sharedPhone : String? = null
        var sharedEmail : String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_account)

        // With all flags still false, this first pass leaves Next dimmed to 0.3 alpha and disabled
        // before any listener is attached.
        validateAll()

        btnNext.isEnabled = false

        btnNext.setOnClickListener {
            hideKeyboard()
            // This check is needed because callOnClick from the referral-code editor action runs
            // this listener even while the button is disabled.
            if (!btnNext.isEnabled) return@setOnClickListener
            val firstName = edFirstName.text.toString().trim()
            val lastName = edLastName.text.toString().trim()
            val pass = edPassword.text.toString()
            val rifCode = edCode.text.toString().trim()
            // The unformatted text picks the branch: if it is digits only it is sent as the phone,
            // otherwise the raw field text is sent as the email, and the other argument is null.
            val unformattedPhone = Utils.getUnformatedPhoneNumber(edEmailOrPhone.text.toString())


            if (TextUtils.isDigitsOnly(unformattedPhone)) {
                sharedPhone =  unformattedPhone
                // number
                mViewModel.register(firstName, lastName, null, unformattedPhone,
                    pass, rifCode.let {
                        // An empty referral code is sent as null, so a missing UserPrefs code
                        // (filled in as "") and a cleared field both mean no code.
                        if (it.isEmpty()) null else it
                    })
            } else {
                // email; unlike the names and the code, it is not trimmed
                sharedEmail = edEmailOrPhone.text.toString()
                // Both branches store the submitted value in the companion before the request
                // finishes, so a failed request still leaves it set.
                mViewModel.register(firstName, lastName, edEmailOrPhone.text.toString(), null,
                    pass, rifCode.let {
                        if (it.isEmpty()) null else it
                    })
            }
        }

        ivBack.setOnClickListener {
            back()
        }

        btnShowHidePassword.setOnClickListener {
            showHidePassword()
        }

        edCode.setOnEditorActionListener { textView, actionId, keyEvent ->
            hideKeyboard()
            // Any editor action on the last field submits the form, whatever actionId is, and the
            // listener reports the action as handled.
            btnNext.callOnClick()
            return@setOnEditorActionListener true
        }

        edFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only input counts as empty; the red line and the error text appear
                // only when the field loses focus, while typing only clears them.
                hasFirstName = edFirstName.text.toString().trim().isNotEmpty()
                if(!hasFirstName) {
                    ivCheckFirstName.visibility = View.INVISIBLE
                }
                else {
                    viFirstName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                    tvErrorfirst.text = ""
                    ivCheckFirstName.visibility = View.VISIBLE
                }
                validateAll()
            }

            override fun afterTextChanged(edfirst: Editable?) { }

        })

        edFirstName.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus == false){
                // Trimming with setText fires the text watcher again, which recomputes
                // hasFirstName from the trimmed text before the check below.
                edFirstName.setText(edFirstName.text.toString().trim())
                if(!hasFirstName) {
                    viFirstName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    tvErrorfirst.text = getString(R.string.create_account_field_required_first_name)
                }
                else {
                    viFirstName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                    tvErrorfirst.text = ""
                }
                validateAll()
            }
        }

        edLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                hasLastName = edLastName.text.toString().trim().isNotEmpty()

                if(!hasLastName) {
                    ivCheckLastName.visibility = View.INVISIBLE
                }
                else {
                    tvErrorlast.text = ""
                    ivCheckLastName.visibility = View.VISIBLE
                    viLastName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                }
                validateAll()
            }

            override fun afterTextChanged(s: Editable?) { }

        })

        edLastName.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus == false){
                // As with the first name, this setText runs the watcher, so hasLastName reflects
                // the trimmed text.
                edLastName.setText(edLastName.text.toString().trim())
                if(!hasLastName) {
                    ivCheckLastName.visibility = View.INVISIBLE
                    viLastName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    tvErrorlast.text = getString(R.string.create_account_field_required_last_name)
                }
                else {
                    viLastName.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                    tvErrorlast.text = ""
                }
                validateAll()
            }
        }

        edEmailOrPhone.addTextChangedListener(object : TextWatcher {
            // currentSelection holds the edit position captured before a change, and lastValue
            // holds the text this watcher last wrote itself; both live inside this single watcher
            // object.
            var currentSelection: Int = 0
            var lastValue: String = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                tvErroremail.text = ""
                viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))

                // A start of 0 is ignored, so an edit at the very start keeps the previous value,
                // which is 0 after any phone reformat because currentSelection is reset there.
                if (start > 0) {
                    currentSelection = start
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The watcher rewrites the field, which re-enters it; since lastValue is set
                // before the clear and append, the nested calls see either empty text or text
                // equal to lastValue and skip this block.
                if (s.toString() != lastValue && s?.isNotEmpty() == true) {
                    var aBackSpace = false
                    var lastChar : Char? = null
                    // A shorter text than last time counts as a deletion, and lastChar is the old
                    // text's final character, not necessarily the one removed.
                    if (lastValue.length > s.toString().length) {
                        aBackSpace = true
                        lastChar = lastValue.last()
                    }

                    val unformattedPhone =
                        Utils.getUnformatedPhoneNumber(s.toString())
                    // Only input whose unformatted form is non-empty and all digits is treated as
                    // a phone number and reformatted; anything else goes to the email branch.
                    if (TextUtils.isDigitsOnly(unformattedPhone) && unformattedPhone.isNotEmpty()) {
                        var phone = s.toString()
                        // Example: lastValue "123-" and the user deletes the trailing "-", so s is
                        // "123", lastChar is '-' and currentSelection is 3, equal to the length;
                        // trailing non-digits are stripped, then one more character, leaving "12",
                        // so deleting a separator also removes the digit before it.
                        if(aBackSpace && lastChar != null && !lastChar.isDigit() && currentSelection == phone.length) {
                            while (!phone.last().isDigit()) {
                                phone = phone.removeRange(phone.length - 1, phone.length)
                            }
                            phone = phone.removeRange(phone.length - 1, phone.length)
                        }
                        val formattedPhone = Utils.formatPhoneNumber(phone)
                        // This compares the raw new text with the previous value, before
                        // reformatting, to decide how the cursor is placed below.
                        val sizeIncreased = s.toString().length > lastValue.length
                        lastValue = formattedPhone
                        edEmailOrPhone.text.clear()
                        edEmailOrPhone.append(formattedPhone)

                        if (sizeIncreased) {
                            // Example with an illustrative text: old "123", user types 4 at
                            // position 3, and the rewritten text is "123-4"; shouldBe is 4,
                            // text[3] is '-', so it moves to 5, text[4] is '4' and the first loop
                            // stops, the second loop stops at the end, and the cursor lands after
                            // the 4.
                            var shouldBe = (currentSelection + 1)
                            edEmailOrPhone.setSelection(
                                min(edEmailOrPhone.text.length, (shouldBe))
                            )
                            // Move the cursor past formatting characters before and after it
                            while ((shouldBe - 1) < edEmailOrPhone.text.length &&
                                !edEmailOrPhone.text[shouldBe - 1].isDigit()
                            ) {
                                edEmailOrPhone.setSelection(
                                    min(
                                        edEmailOrPhone.text.length,
                                        (++shouldBe)
                                    )
                                )
                            }
                            // This loop skips any separators right after the cursor, so the next
                            // typed digit goes after them; every setSelection is clamped to the
                            // text length.
                            while (shouldBe < edEmailOrPhone.text.length &&
                                !edEmailOrPhone.text[shouldBe].isDigit()
                            ) {
                                edEmailOrPhone.setSelection(
                                    min(
                                        edEmailOrPhone.text.length,
                                        (++shouldBe)
                                    )
                                )
                            }
                        } else {
                            // On a deletion or a same-length change the cursor returns to the
                            // captured edit position, clamped to the new length.
                            edEmailOrPhone.setSelection(
                                min(
                                    edEmailOrPhone.text.length,
                                    currentSelection
                                )
                            )
                        }
                        // The reset keeps a stale position from being reused when the next edit
                        // starts at 0.
                        currentSelection = 0
                    } else {
                        // email
                        val extractedString = Utils.getUnformatedPhoneNumber2(s.toString())
                        // The cursor position is read before the clear and append, which would
                        // otherwise move it to the end, and is restored afterwards, clamped to the
                        // new length.
                        val startIndex = edEmailOrPhone.selectionStart
                        lastValue = extractedString
                        edEmailOrPhone.text.clear()
                        edEmailOrPhone.append(extractedString)
                        edEmailOrPhone.setSelection(min(edEmailOrPhone.text.length, startIndex))
                    }
                }
                // This runs on every call, including the nested ones: the field is valid as an
                // email by Patterns.EMAIL_ADDRESS, or as a phone number whose unformatted form is
                // exactly 10 characters.
                hasEmail = isValidEmail(edEmailOrPhone.text.toString()) || isPhoneNumberValid(Utils.getUnformatedPhoneNumber(s.toString()))
                validateAll()
            }
        })

        edEmailOrPhone.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus == false) {
                // On blur an empty field gets the required message, and a non-empty invalid one
                // gets the invalid-address message.
                if(hasEmail) {
                    tvErroremail.text = ""
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                }
                else {
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    if(edEmailOrPhone.text.toString().count() == 0) {
                        tvErroremail.text = getString(R.string.create_account_field_required_email)
                    }
                    else {
                        tvErroremail.text = getString(R.string.create_account_invalid_email_address)
                    }
                }
                validateAll()
            }
        }

        edPassword.addTextChangedListener(object : TextWatcher {
            // Validation runs on each keystroke, but validatePass shows errors only when the field
            // is not focused, so the user sees red only after leaving it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validatePass()
            }

            // Clearing the error before each change means a shown error disappears as soon as the
            // user types again.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                tvErrorpass.text = ""
                viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        // Leaving the field reruns validatePass with focused false, so the error line and red
        // underline appear now.
        edPassword.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus == false) {
                validatePass()
            }
        }

        edPasswordConfirm.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validatePassConfirm()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                tvErrorpassconfirm.text = ""
                viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        // As with the password, leaving the field reruns validation with focused false, so a
        // missing or mismatched confirmation is shown now.
        edPasswordConfirm.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus == false) {
                validatePassConfirm()
            }
        }

        btnShowHidePassword2.setOnClickListener {
            showHidePassword2()
        }

        ivLogin.setOnClickListener {
            goLoginWithEmail()
        }

        fillRefCode()

        bindViewModel()
    }

    private fun fillRefCode() {
        // A missing stored code becomes an empty field, which Next then sends as null.
        edCode.setText(UserPrefs.getCreateAccountRefCode() ?: "")
    }

    private fun bindViewModel() {
        // The LiveData observers are tied to this activity's lifecycle, so alerts and the loading
        // state are only delivered while it is active.
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        // Errors arrive either as a throwable, shown by its localized message, or as a string
        // resource id resolved here.
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        // The subscription is kept in disposeBag; isPhone picks the next screen, and finish
        // removes this form from the back stack either way.
        disposeBag.add(mViewModel.createAccountSuccess.subscribe { isPhone ->
            LoginWithFBGoogleActivity.needFinish = true
            if (isPhone) {
                startActivity(
                    Intent(
                        this@CreateAccount_InforActivity,
                        CreateAccount_NumberPhoneOTPActivity::class.java
                    )
                )
                finish()
            } else {
                startActivity(
                    Intent(
                        this@CreateAccount_InforActivity,
                        CreateAccount_EmailSuccessActivity::class.java
                    )
                )
                finish()
            }
        })
    }

    /**
     * Empty text is rejected before the pattern match; the match covers the whole text, so
     * surrounding spaces make it fail.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * The toggle treats any transformation other than PasswordTransformationMethod, including
     * none, as visible, so the first tap on a field set up without masking masks it.
     */
    private fun showHidePassword() {
        if(edPassword.transformationMethod !is PasswordTransformationMethod) {
            edPassword.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword.text = getString(R.string.show)
        }
        else {
            edPassword.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword.text = getString(R.string.hide)
        }
        // The cursor is moved to the end after switching so it stays after the last character.
        edPassword.setSelection(edPassword.text.length)
    }

    private fun showHidePassword2() {
        if(edPasswordConfirm.transformationMethod !is PasswordTransformationMethod) {
            edPasswordConfirm.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword2.text = getString(R.string.show)
        }
        else {
            edPasswordConfirm.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword2.text = getString(R.string.hide)
        }
        edPasswordConfirm.setSelection(edPasswordConfirm.text.length)
    }

    fun goLoginWithEmail(){
        startActivity(Intent(this, LoginWithEmailActivity::class.java))
        finish()
    }

    /**
     * This is the only place Next's enabled state and alpha change after onCreate, and each
     * validator calls it last.
     */
    fun validateAll() {
        if(hasFirstName && hasLastName && hasEmail && hasPass && hasConfirmPass) {
            btnNext.alpha = 1f
            btnNext.isEnabled = true
        }
        else {
            btnNext.alpha = 0.3f
            btnNext.isEnabled = false
        }
    }

    /**
     * The password must fully match StringPattern.PATTERN_PASSWORD, and when it is valid, the
     * confirmation flag is also recomputed, because editing the password can make an unchanged
     * confirmation match or stop matching.
     */
    fun validatePass() {
        val focused = edPassword.isFocused
        val passwordCount = edPassword.text.count()
        if(passwordCount == 0){
            hasPass = false
            // While the field has focus the flag is still updated, so Next reacts at once, but the
            // error text and red underline are left alone.
            if (!focused) {
                tvErrorpass.text = getString(R.string.create_account_field_required_password)
                viPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
            }
        }
        else {
            if(!isValidPassword(edPassword.text.toString())) {
                hasPass = false
                if (!focused) {
                    tvErrorpass.text = getString(R.string.create_account_check_8_characters)
                    viPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
                }
            }
            else {
                hasPass = true
                if (!focused) {
                    tvErrorpass.text = ""
                    viPassword.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray_line))
                }
                // When the password is invalid this branch is not reached and hasConfirmPass keeps
                // its old value; Next stays off anyway because hasPass is false.
                if (edPassword.text.toString() == edPasswordConfirm.text.toString()) {
                    hasConfirmPass = true
                    if (!focused) {
                        tvErrorpassconfirm.text = ""
                        viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray_line))
                    }
                } else {
                    hasConfirmPass = false
                    if (!focused) {
                        // An empty confirmation is not flagged from here, so the user is not told
                        // to fix a field they have not filled yet.
                        if (edPasswordConfirm.text.count() > 0) {
                            viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
                            tvErrorpassconfirm.text = getString(R.string.create_account_check_confirm_password)
                        }
                    }
                }
            }
        }
        validateAll()
    }

    /**
     * The confirmation is checked only for exact equality with the password field, not against the
     * pattern; validity of the password itself comes from hasPass.
     */
    fun validatePassConfirm() {
        val focused = edPasswordConfirm.isFocused
        if(edPasswordConfirm.text.count() == 0){
            hasConfirmPass = false
            if (!focused) {
                tvErrorpassconfirm.text = getString(R.string.create_account_field_required_password_confirm)
                viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
            }
        }
        else {
            // Equality is case-sensitive and includes whitespace, since neither field is trimmed.
            if (edPassword.text.toString() == edPasswordConfirm.text.toString()) {
                hasConfirmPass = true

                if (!focused) {
                    viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray_line))
                    tvErrorpassconfirm.text = ""
                }

            } else {
                hasConfirmPass = false

                if (!focused) {
                    viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
                    tvErrorpassconfirm.text = getString(R.string.create_account_check_confirm_password)
                }
            }
        }
        validateAll()
    }

    /**
     * The Regex is built again on each call, and matches requires the whole password to fit the
     * pattern, not just a part of it.
     */
    fun isValidPassword(password_string: String): Boolean {
        val pattern = Regex(StringPattern.PATTERN_PASSWORD)
        return pattern.matches(password_string)
    }

    fun isPhoneNumberValid(phoneNumber: String): Boolean {
        return try {
            // Only exactly 10 characters go on to PhoneNumberUtils.isGlobalPhoneNumber; for
            // example 9 or 11 digits return false without that check, and any exception is printed
            // and also gives false.
            if (phoneNumber.length == 10) {
                PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)
            } else false
        } catch (e: Exception) {
            System.err.println("NumberParseException was thrown: " + e.toString())
            false
        }
    }

    /**
     * Refilling from UserPrefs shows a code that arrives after onCreate; setText replaces whatever
     * the user has typed in edCode.
     */
    override fun onRefCodeReceived() {
        fillRefCode()
    }
}
