/*
 * Runs a login screen where the user types an email or a phone number plus a password and submits
 * them to LoginViewModel. Text watchers and focus listeners on both fields keep four flags current
 * (validEmail, validPassword, incorrectUsername, incorrectPassword), and each edit ends in
 * validateAll, which enables or dims the login button. When the identifier field looks like a
 * phone number, the watcher rewrites it in formatted form and moves the cursor itself. LiveData
 * from the view model drives the loading state, maps server error keys to field errors or alerts,
 * and after a successful login routes on the verification state of GlobalStorage.profile. The
 * companion fields let other screens leave a one-shot message or a password-change flag, and
 * onResume consumes each one once.
 */
package net.fenvidor.c4p.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.android.synthetic.main.activity_login_with_email.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringPattern
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.forgot.ForgotPassword_EmailActivity
import net.fenvidor.c4p.ui.activity.forgot.ForgotPassword_NumberPhoneActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_EmailSuccessActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_InforActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_NumberPhoneOTPActivity

class LoginWithEmailActivity : BaseActivity() {

    private val mViewModel: LoginViewModel by viewModel()
    /**
     * True when the identifier field holds either a valid email address or a phone number that
     * passes isPhoneNumberValid, not only an email.
     */
    private var validEmail = false
    private var validPassword = false
    /**
     * Set when the server answers "user_name.not_found"; the next edit of the identifier clears
     * it, so the button stays disabled only until the user changes the username.
     */
    private var incorrectUsername = false
    /**
     * Set when the server answers "password.invalid"; only a password edit that changes the text
     * length clears it.
     */
    private var incorrectPassword = false

    companion object {
        /**
         * Held in the companion, so it outlives any single instance; onResume shows it once and
         * then sets it back to null.
         */
        var remainingMessage: String? = null
        /**
         * When true, onResume loads GlobalStorage.resettingUsername into the identifier field as
         * the last used login.
         */
        var isChangePasswordSuccess = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_email)

        initViews()
        bindViewModel(mViewModel)

        // Runs after initViews so that the setText in checkLastLoggedEmail passes through the
        // identifier watcher and is formatted like typed input.
        checkLastLoggedEmail()
    }

    private fun initViews() {
        tvForgotPass.setOnClickListener {
            DialogUtil.showDialogTwoOption(
                this,
                this.getString(R.string.reset_password_desc),
                this.getString(R.string.by_email),
                this.getString(R.string.by_phone_number),
                View.OnClickListener {
                    DialogUtil.dismiss()
                    goForgotPass_Email()
                },
                View.OnClickListener {
                    DialogUtil.dismiss()
                    goForgotPass_Phone()
                })
        }

        ivBack.setOnClickListener { back() }
        lnLogin.setOnClickListener { login() }
        btnShowHidePassword.setOnClickListener { showHidePassword() }

        // The listener returns true for every action, so all editor actions are consumed, not just
        // Done.
        edPassword.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
            }
            return@OnEditorActionListener true
        })

        ivCreateAccount.setOnClickListener { goCreateAccount()  }
        edEmailOrPhone.addTextChangedListener(object : TextWatcher {

            // Holds the text as last written back by this watcher; comparing against it keeps the
            // clear and append below from being reformatted again.
            internal var lastValue = ""
            // Edit position, saved in beforeTextChanged only when start is above 0, so an edit at
            // index 0 keeps the earlier value; the digit branch resets it to 0.
            internal var currentSelection: Int = 0

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
                // Any edit of the identifier drops the not-found state and its red error, so the
                // user can retry after changing the name.
                incorrectUsername = false
                tvErroremail.text = ""
                viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBlue2))
                if (start > 0)
                    currentSelection = start
            }

            override fun afterTextChanged(s: Editable) {
                // clear() and append() below run this method again: the clear pass is empty and
                // the append pass equals lastValue, so both skip this block.
                if (s.toString() != lastValue && s.isNotEmpty()) {
                    val isDeleting = lastValue.length > s.toString().length
                    var sDeleteChar = 'a'
                    if (isDeleting)
                        // Only read when isDeleting; it is the removed character only if the
                        // deletion was at the end, which the currentSelection check below
                        // confirms.
                        sDeleteChar = lastValue.last()

                    val unformatedPhoneNumber = Utils.getUnformatedPhoneNumber(s.toString())
                    if (TextUtils.isDigitsOnly(unformatedPhoneNumber) && unformatedPhoneNumber.isNotEmpty()) {

                        var sTmp = s.toString()
                        // A formatting character was removed at the end: drop it together with the digit before it
                        if(isDeleting && !sDeleteChar.isDigit() && currentSelection == s.length) {
                            // Example: the field held "123-" and backspace removed '-', so s is
                            // "123" and sDeleteChar is '-'; the loop stops at '3' and the next
                            // line drops it, giving "12".
                            while (true) {
                                if(sTmp.last().isDigit())
                                    break
                                sTmp = sTmp.substring(0, sTmp.length - 1)
                            }
                            sTmp = sTmp.substring(0, sTmp.length - 1)
                        }

                        // The digits, possibly shortened above, are reformatted, and the result
                        // replaces the whole field content.
                        val formattedPhone = Utils.formatPhoneNumber(sTmp)

                        val isAdding = s.toString().length > lastValue.length
                        lastValue = formattedPhone
                        edEmailOrPhone.text.clear()
                        edEmailOrPhone.append(formattedPhone)
                        if (isAdding) {
                            // Move the cursor past any formatting characters inserted around it
                            var i = currentSelection + 1
                            edEmailOrPhone.setSelection(Math.min(edEmailOrPhone.text.length, i))
                            while (true) {
                                if (i - 1 < edEmailOrPhone.text.length && !edEmailOrPhone.text[i - 1].isDigit()) {
                                    edEmailOrPhone.setSelection(Math.min(edEmailOrPhone.text.length, ++i))
                                } else {
                                    // Then skip any separators right after the cursor, so it lands
                                    // just before the next digit; each setSelection is clamped to
                                    // the text length.
                                    while (i < edEmailOrPhone.text.length && !edEmailOrPhone.text[i].isDigit()) {
                                        edEmailOrPhone.setSelection(Math.min(edEmailOrPhone.text.length, ++i))
                                    }
                                    break
                                }
                            }
                        } else {
                            // For deletions and same-length edits, the cursor goes back to where
                            // the edit began, clamped to the shorter text.
                            edEmailOrPhone.setSelection(Math.min(edEmailOrPhone.text.length, currentSelection))
                        }

                        // Reset
                        currentSelection = 0
                    } else {
                        // Text that is not a digit string is rewritten with
                        // Utils.getUnformatedPhoneNumber2; the cursor position is read before the
                        // rewrite and restored, clamped to the new length.
                        val unFormatPhoneNumber = Utils.getUnformatedPhoneNumber2(s.toString())
                        val selection = edEmailOrPhone.selectionStart
                        lastValue = unFormatPhoneNumber
                        edEmailOrPhone.text.clear()
                        edEmailOrPhone.append(unFormatPhoneNumber)
                        edEmailOrPhone.setSelection(Math.min(edEmailOrPhone.text.length, selection))
                    }
                }

                // The input is accepted if it is either a valid email or a valid phone number
                validEmail = isValidEmail(edEmailOrPhone.text) || isPhoneNumberValid(Utils.getUnformatedPhoneNumber(s.toString()))

                validateAll()
            }

        })

        // Leaving the field shows the red line and message when the identifier is invalid; on
        // focus, the line turns blue only if no error text is showing, so an error stays visible.
        edEmailOrPhone.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (tvErroremail.text.isNullOrEmpty()) {
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBlue2))
                }
            } else {
                if (!validEmail) {
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    tvErroremail.text = this.getString(R.string.create_account_invalid_email_address)
                } else {
                    tvErroremail.text = ""
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                }
            }
        }

        edPassword.addTextChangedListener(object : TextWatcher {
            internal var lastValue = ""

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
                // A same-length replacement (count equal to after) keeps incorrectPassword set, so
                // the button stays disabled after a rejected password.
                if(count != after){
                    incorrectPassword = false
                }
                tvErrorpass.text = ""
                // Blue is applied only while the field has focus, so changes made without focus
                // leave the line color alone.
                if(edPassword.hasFocus()) {
                    viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBlue2))
                }
            }

            override fun afterTextChanged(s: Editable?) {
                lastValue = s.toString()
                // Any non-empty password counts as valid here; no pattern check is applied.
                validPassword = (s.toString().isNotEmpty())
                validateAll()
            }
        })

        edPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (tvErrorpass.text.isNullOrEmpty()) {
                    // Reached only when the error text is already empty, so the line turns blue
                    // only when no error is shown.
                    tvErrorpass.text = ""
                    viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorBlue2))
                }
            } else {
                // On blur the gray line is set only when there is no error, so a red error line
                // from the server stays.
                if (tvErrorpass.text.isNullOrEmpty()) {
                    viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
                }
            }
        }
    }

    private fun showHidePassword() {
        // The choice follows the current transformation: masked text becomes plain, anything else
        // becomes masked, and the button label shows the next action.
        if (edPassword.transformationMethod is PasswordTransformationMethod) {
            edPassword.transformationMethod = HideReturnsTransformationMethod()
            btnShowHidePassword.text = getString(R.string.hide)
        } else {
            edPassword.transformationMethod = PasswordTransformationMethod()
            btnShowHidePassword.text = getString(R.string.show)
        }
        if(edPassword.hasFocus())
            // Changing the transformation moves the cursor, so it is put back at the end when the
            // field has focus.
            edPassword.setSelection(edPassword.text.length)
    }

    private fun login() {
        hideKeyboard()
        // The keyboard is hidden first, so pressing Done on a disabled form still closes it even
        // though nothing is sent.
        if (!lnLogin.isEnabled) return

        var deviceId: String = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // A null push token becomes an empty string.
        var deviceToken = FirebaseInstanceId.getInstance().token ?: ""
        var username = edEmailOrPhone.text.toString()
        var password = edPassword.text.toString()

        username = Utils.getUnformatedPhoneNumber(username)

        // Same split as the watcher: a non-empty all-digit result is sent as the phone number,
        // otherwise the raw text passed through getUnformatedPhoneNumber2 is sent.
        val isDigitsOnly = TextUtils.isDigitsOnly(username)
        if (!isDigitsOnly || username.isEmpty())
            username = Utils.getUnformatedPhoneNumber2(edEmailOrPhone.text.toString())

        // Device id and token are sent together only when both are non-empty; otherwise both go as
        // empty strings.
        if (deviceId.isNotEmpty() && deviceToken.isNotEmpty()) {
            mViewModel.login(username, password, deviceId, deviceToken)
        } else {
            mViewModel.login(username, password, "", "")
        }
    }

    private fun bindViewModel(model: LoginViewModel) {
        model.loading.observe(this, Observer<Boolean> { loading ->
            if (loading) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        // The resource id carried by the event is ignored; every such event shows the same default
        // error alert.
        model.errorResId.observe(this, Observer<Int> { resId ->
            showSimpleAlert(getString(R.string.default_error))
        })

        model.error.observe(this, Observer<Error> { error ->
            when {
                // Error keys are matched exactly against the localized message; the two field
                // errors also set their flags and re-run validateAll, disabling the button.
                error.localizedMessage.equals("password.invalid") -> {
                    tvErrorpass.text = getString(R.string.user_password_invalid)
                    viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    incorrectPassword = true
                    validateAll()
                }
                error.localizedMessage.equals("user_name.not_found") -> {
                    when {
                        // The not-found text depends on whether the identifier currently reduces
                        // to digits, giving a phone wording or an email wording.
                        edEmailOrPhone.text?.toString()?.let { Utils.getUnformatedPhoneNumber(it) }?.let { TextUtils.isDigitsOnly(it) } == true -> {
                            tvErroremail.text = this.getString(R.string.user_username_not_found_phone_number)
                        }
                        else -> {
                            tvErroremail.text = this.getString(R.string.user_username_not_found_email)
                        }
                    }
                    viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorRed))
                    incorrectUsername = true
                    validateAll()
                }
                error.localizedMessage.equals("user.disabled") -> {
                    val messageResId = this.getString(R.string.user_account_disable)
                    this.showSimpleAlert(messageResId)
                }
                // Example: "x.ROLE_SUPER_ADMIN.limited_access" splits into three parts; the middle
                // becomes "SUPER ADMIN" and replaces {roleName}; any other part count shows the
                // raw message.
                error.localizedMessage.contains(".limited_access") -> {
                    error.localizedMessage.split(".").also { languageParts ->
                        if (languageParts.size == 3) {
                            val string = languageParts[1].replace("ROLE_","").replace("_", " ")
                            var message = this.getString(R.string.user_limited_access)
                            message = message.replace("{roleName}",string)
                            this.showSimpleAlert(message)
                        } else {
                            this.showSimpleAlert(error.localizedMessage)
                        }
                    }
                }
                else -> {
                    this.showSimpleAlert(error.localizedMessage)
                }
            }
        })

        // No profile means no navigation; a profile with email or phone verified goes home, or
        // just closes when LoginWithFBGoogleActivity asked to return to settings.
        model.isLoginSuccess.observe(this, Observer<Boolean> {
            if (GlobalStorage.profile == null)
                return@Observer
            else {
                if (GlobalStorage.profile!!.email_verified || GlobalStorage.profile!!.phone_number_verified) {
                    if (LoginWithFBGoogleActivity.isBackToSetting) {
                        LoginWithFBGoogleActivity.isBackToSetting = false
                        finish()
                    } else {
                        goHome()
                    }
                } else {
                    // With neither verified, email verification wins when an email exists, then
                    // phone verification when a phone number exists; otherwise the screen stays.
                    if(!GlobalStorage.profile!!.email_verified && GlobalStorage.profile!!.email != null && GlobalStorage.profile!!.email!!.isNotEmpty()){
                        goVerifyEmail()
                    }
                    else if(!GlobalStorage.profile!!.phone_number_verified && GlobalStorage.profile!!.phoneNumber != null && GlobalStorage.profile!!.phoneNumber!!.isNotEmpty()){
                        goVerifyPhone()
                    }
                    else
                        return@Observer
                }
            }
        })
    }

    private fun checkLastLoggedEmail() {
        // Does nothing when no email was saved; setText runs the watcher, then both lines are
        // reset to gray and validity is recomputed from the field.
        UserPrefs.getLastLoggedEmail()?.let {
            edEmailOrPhone.setText(it)
            viEmail.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))
            viPassword.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorGray_line))

            validEmail = (isValidEmail(edEmailOrPhone.text) || isPhoneNumberValid(Utils.getUnformatedPhoneNumber(edEmailOrPhone.text.toString())))
            validateAll()
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        // An empty target fails before the email pattern is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
            .matches()
    }

    fun isPhoneNumberValid(phoneNumber: String): Boolean {
        try {
            // Only input of exactly 10 characters is checked with
            // PhoneNumberUtils.isGlobalPhoneNumber; any other length, or an exception, yields
            // false.
            if (phoneNumber.length == 10) {
                return PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)
            }
        } catch (e: Exception) {
            System.err.println("NumberParseException was thrown: $e")
        }
        return false
    }

    fun validateAll() {
        // The button is enabled only with a valid identifier, a non-empty password and no pending
        // server rejection of either; otherwise it is dimmed to 0.3 alpha.
        if (!validEmail || !validPassword || incorrectPassword || incorrectUsername) {
            lnLogin.alpha = 0.3f
            lnLogin.isEnabled = false
        } else {
            lnLogin.alpha = 1f
            lnLogin.isEnabled = true
        }
    }

    fun goForgotPass_Phone() {
        val intent = Intent(this@LoginWithEmailActivity, ForgotPassword_NumberPhoneActivity::class.java)
        startActivity(intent)
    }

    fun goForgotPass_Email() {
        startActivity(Intent(this@LoginWithEmailActivity, ForgotPassword_EmailActivity::class.java))
    }

    fun goCreateAccount() {
        startActivity(Intent(this@LoginWithEmailActivity, CreateAccount_InforActivity::class.java))
        // Unlike the forgot-password screens, this screen is finished, so back from account
        // creation does not return here.
        finish()
    }

    private fun goVerifyEmail() {
        startActivity(Intent(this@LoginWithEmailActivity, CreateAccount_EmailSuccessActivity::class.java))
    }

    private fun goVerifyPhone() {
        startActivity(Intent(this@LoginWithEmailActivity, CreateAccount_NumberPhoneOTPActivity::class.java))
    }

    fun isValidPassword(password_string: String): Boolean {
        val pattern = Regex(StringPattern.PATTERN_PASSWORD)
        return pattern.matches(password_string)
    }

    override fun onResume() {
        super.onResume()

        // The message is cleared right after it is shown, so it appears on one resume only.
        remainingMessage?.let { message ->
            showSimpleAlert(message)
            remainingMessage = null
        }

        if (isChangePasswordSuccess) {
            isChangePasswordSuccess = false
            if (GlobalStorage.resettingUsername != null) {
                // The username is saved before checkLastLoggedEmail runs, so the field is
                // prefilled with it.
                UserPrefs.saveLastLoggedEmail(GlobalStorage.resettingUsername!!)
                GlobalStorage.resettingUsername = null
            }

            checkLastLoggedEmail()
        }
    }

    override fun onRefCodeReceived() {
        // Acts as a tap on the create-account button, which opens account creation and finishes
        // this screen.
        ivCreateAccount.callOnClick()
    }
}
