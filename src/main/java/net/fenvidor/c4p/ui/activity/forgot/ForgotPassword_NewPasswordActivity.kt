/*
 * Lets the user enter a new password twice during password reset and submit it. Text-change and
 * focus-loss listeners on both fields call validatePass or validatePassConfirm. These set the
 * hasPass and hasConfirmPass flags, show or clear error text and underline colors, and always
 * finish in validateAll, which enables the submit control only when both flags are true.
 * Submitting sends the password as a JSON PUT with a bearer token taken from
 * ForgotPassword_NumberPhoneOTPActivity.tokenResetPass. A 2xx reply opens the success screen and
 * closes this one; a network failure or any other reply shows a toast.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.IOException

import kotlinx.android.synthetic.main.activity_forgot_password_new_password.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.StringPattern
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordNewPassRequest
import net.fenvidor.c4p.di.module.apiHost

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.koin.android.ext.android.getKoin

class ForgotPassword_NewPasswordActivity : BaseActivity() {
    /**
     * True only while the password field is non-empty and matches StringPattern.PATTERN_PASSWORD;
     * only validatePass sets it.
     */
    var hasPass: Boolean = false
    /**
     * True only while the confirm field is non-empty and equals the password text. Both validators
     * write it, because changing either field can break or restore the match.
     */
    var hasConfirmPass: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_new_password)
        initViews()

        // Submit starts disabled and stays so until validateAll sees both flags true.
        lnSubmit.isEnabled = false

    }

    private fun initViews() {
        ivBack.setOnClickListener {
            back()
        }

        lnSubmit.setOnClickListener {
            // Only the first field's text is sent; the confirm field serves only to gate the
            // button through hasConfirmPass.
            var body: ForgotPasswordNewPassRequest = ForgotPasswordNewPassRequest(edPassword.text.toString())
            postNewPass(apiHost() + "public/me/set-password", body)
        }


        btnShowHidePassword.setOnClickListener {
            showHidePassword()
        }
        // Returning true marks every keyboard editor action as handled, so the IME action key has
        // no further effect here.
        edPassword.setOnEditorActionListener { _, _, _ ->
            true
        }

        btnShowHidePassword2.setOnClickListener {
            showHidePassword2()
        }
        edPasswordConfirm.setOnEditorActionListener { _, _, _ ->
            true
        }

        // Revalidates on every keystroke, so the submit state always follows the current text.
        edPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validatePass()
            }
        })

        // On focus loss, errors that were held back while the field was focused are shown.
        edPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validatePass()
        }

        edPasswordConfirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validatePassConfirm()
            }
        })

        edPasswordConfirm.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validatePassConfirm()
        }

    }

    private fun showHidePassword() {

        // Toggles masking: an unmasked field becomes masked, a masked one becomes plain. The first
        // tap's result depends on the method the layout sets.
        if (edPassword.transformationMethod !is PasswordTransformationMethod) {
            edPassword.transformationMethod = PasswordTransformationMethod()
        } else {
            edPassword.transformationMethod = HideReturnsTransformationMethod()
        }
        // Keeps the cursor at the end of the text after the display toggle.
        edPassword.setSelection(edPassword.text.length)
    }

    private fun showHidePassword2() {

        // Same toggle as showHidePassword, applied to the confirm field.
        if (edPasswordConfirm.transformationMethod !is PasswordTransformationMethod) {
            edPasswordConfirm.transformationMethod = PasswordTransformationMethod()
        } else {
            edPasswordConfirm.transformationMethod = HideReturnsTransformationMethod()
        }
        edPasswordConfirm.setSelection(edPasswordConfirm.text.length)
    }

    //post new password

    fun postNewPass(
        postUrl: String,
        bodyObj: ForgotPasswordNewPassRequest
    ) {
        // Uses the OkHttpClient provided by Koin rather than building a new client.
        val client = getKoin().get<OkHttpClient>()
        val postBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            Gson().toJson(bodyObj)
        )
        // The bearer token is a static value on the OTP screen and must already be set by that
        // earlier step of the reset flow.
        val request: Request = Request.Builder()
            .header("Authorization", "Bearer " + ForgotPassword_NumberPhoneOTPActivity.tokenResetPass)
            .url(postUrl)
            .put(postBody)
            .build()

        // enqueue runs the call asynchronously, and both callbacks arrive off the main thread.
        client.newCall(request)
            .enqueue(object : Callback {
                // Covers network-level failures such as no connection or a timeout.
                override fun onFailure(call: Call, e: IOException) {
                    showSubmitError()
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // OkHttp calls back on a background thread, so the success screen is opened
                        // from the UI thread. A non-2xx response leaves the screen open.
                        runOnUiThread {
                            startActivity(Intent(this@ForgotPassword_NewPasswordActivity, ForgotPasswordSuccessActivity::class.java))
                            finish()
                        }
                    } else {
                        // Any non-2xx status ends here with the same generic error as a network
                        // failure.
                        showSubmitError()
                    }
                }
            })
    }

    /**
     * Wraps the toast in runOnUiThread because it is called from OkHttp callback threads.
     */
    private fun showSubmitError() {
        runOnUiThread {
            Toast.makeText(this, R.string.default_error, Toast.LENGTH_LONG).show()
        }
    }

    //validate
    fun validatePass() {
        // While the field has focus, missing-field and short-input errors are held back so they
        // don't show mid-typing.
        val focused: Boolean = edPassword.isFocused

        // An empty field clears hasPass. The required-field error appears only once focus has
        // left.
        if (edPassword.text.length == 0) {
            hasPass = false
            if (!focused) {
                tvErrorpass.text = getString(R.string.create_account_field_required_password)
                viPassword.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorRed
                    )
                )
            }
        } else if (!isValidPassword(edPassword.text.toString())) {
            // A focused field with text "abc" (length 3) that fails the pattern shows the
            // 8-character error; "ab" clears it instead.
            hasPass = false
            if (focused) {
                // while typing, only show the error once more than 2 characters are entered
                if (edPassword.text.length > 2) {
                    tvErrorpass.text =
                        getString(R.string.create_account_check_8_characters)
                    viPassword.setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorRed
                        )
                    )
                } else {
                    tvErrorpass.text = ""
                    viPassword.setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorGray_line
                        )
                    )
                }
            } else {
                tvErrorpass.text =
                    getString(R.string.create_account_check_8_characters)
                viPassword.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorRed
                    )
                )
            }
        } else {
            // With a valid password, hasConfirmPass is recomputed here as well, so editing the
            // password after the confirm field can break or restore the match.
            hasPass = true
            // An empty or different confirm value clears hasConfirmPass but leaves the confirm
            // field's own error display unchanged.
            if (edPassword.text.toString() != edPasswordConfirm.text.toString() || edPasswordConfirm.text.isEmpty()) {
                hasConfirmPass = false
                viPassword.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorGray_line
                    )
                )
                tvErrorpass.text = ""
            } else {
                // On a match, both fields' error states are cleared together.
                hasConfirmPass = true
                viPassword.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorGray_line
                    )
                )
                viPasswordConfirm.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorGray_line
                    )
                )
                tvErrorpass.text = ""
                tvErrorpassconfirm.text = ""
                validateAll()
                // Returns after validateAll so the shared call at the end does not run a second
                // time.
                return
            }
        }
        validateAll()
    }

    fun validatePassConfirm(){
        // Follows the same focus rules as validatePass, applied to the confirm field.
        val focused: Boolean = edPasswordConfirm.isFocused
        if(edPasswordConfirm.text.length == 0){
            // An empty confirm clears the flag. The required-field message appears only after
            // focus leaves.
            hasConfirmPass = false
            if (!focused){
                tvErrorpassconfirm.text = getString(R.string.create_account_field_required_password_confirm)
                viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
            }
        }
        else if ((edPassword.text.toString()) != (edPasswordConfirm.text.toString())){
            // With the confirm field focused, a mismatch shows an error only past 2 characters;
            // for example, "ab" stays gray while "abc" turns red.
            hasConfirmPass = false
            if (focused){
                if(edPasswordConfirm.text.length>2){
                    viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
                    tvErrorpassconfirm.text = getString(R.string.create_account_check_confirm_password)
                } else{
                    viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray_line))
                    tvErrorpassconfirm.text = ""
                }
            }
            else{
                viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
                tvErrorpassconfirm.text = getString(R.string.create_account_check_confirm_password)
            }
        }else{
            // A match sets the flag even if the password fails the pattern; validateAll still
            // requires hasPass, so submit stays disabled in that case.
            hasConfirmPass = true
            viPasswordConfirm.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray_line))
            tvErrorpassconfirm.text = ""
        }
        validateAll()
    }

    fun isValidPassword(password_string: String): Boolean {

        // Kotlin's matches requires the whole string to fit the pattern, not just a substring.
        return password_string.matches(StringPattern.PATTERN_PASSWORD.toRegex())
    }

    /**
     * The only place that enables submit. When disabled, the control is dimmed to 30% opacity and
     * ignores taps.
     */
    fun validateAll() {
        if (hasPass && hasConfirmPass) {
            lnSubmit.alpha = 1F
            lnSubmit.isEnabled = true
        } else {
            lnSubmit.alpha = 0.3F
            lnSubmit.isEnabled = false
        }
    }
}
