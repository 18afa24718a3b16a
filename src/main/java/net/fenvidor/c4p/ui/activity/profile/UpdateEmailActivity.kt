/*
 * Lets the user change their account email. onCreate binds the view-model observers and clears the
 * shared newEmail; onStart then sets up the form once, pre-filling the current email from
 * GlobalStorage.profile. Each text change runs validateAll, which shows the submit button and
 * enables it only for a well-formed address that differs from the stored one. Submitting asks for
 * confirmation and sends the trimmed text to updateEmail. The success stream sets newEmail and
 * opens UpdateEmailSuccessActivity, while the loading and error LiveData drive the progress
 * indicator and the dialogs.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import kotlinx.android.synthetic.main.activity_update_email.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.local.GlobalStorage
import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateEmailActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion, so it outlives this activity instance and is shared by every
         * instance of the screen.
         */
        var newEmail: String = ""
    }

    private val mViewModel: UpdateProfileViewModel by viewModel()
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_email)

        bindViewModel()
        // Cleared on each creation so that an address left by an earlier run of this screen does
        // not carry over.
        newEmail = ""
    }

    override fun onStart() {
        super.onStart()
        // The form is set up on the first start only; a later one (back from another app) keeps
        // what the user entered.
        if (started) return
        started = true
        ivBack.setOnClickListener {
            back()
        }

        if (GlobalStorage.profile != null) {
            // The field is pre-filled only when the stored email is non-null and non-empty.
            if(GlobalStorage.profile?.email != null && GlobalStorage.profile!!.email!!.isNotEmpty())
                etEmail.setText(GlobalStorage.profile!!.email.toString())
        }

        ivClearFirst.setOnClickListener {
            etEmail.text.clear()
        }

        lnSubmit.setOnClickListener {
            DialogUtil.showDialogConfirmChangeEmail(this, getString(R.string.string_confirm_update_email), getString(R.string.yes),
                View.OnClickListener {
                    DialogUtil.dismiss()
                    // The confirm dialog is dismissed first, then the trimmed field text is sent.
                    mViewModel.updateEmail(etEmail.text.trim().toString())
                })
        }

        // The clear icon stays hidden until the field gains focus.
        ivClearFirst.visibility = View.GONE

        etEmail.onFocusChangeListener =
            View.OnFocusChangeListener { _, b ->
                if (b) {
                    ivClearFirst.visibility = View.VISIBLE
                } else {
                    ivClearFirst.visibility = View.GONE
                }
            }


        etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }
        })

        // The button stays hidden until the first edit, because the pre-filled text was set before
        // the watcher was attached and did not trigger validateAll.
        lnSubmit.visibility = View.GONE
    }

    private fun bindViewModel() {

        mViewModel.loading.observe(this, { b ->
            if (b) {
                showLoading()
            } else {
                hideLoading()
            }

        })

        mViewModel.error.observe(this, {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, {
            DialogUtil.showDialogError(this, getString(it))
        })

        mViewModel.errorResIdString.observe(this, {
            DialogUtil.showDialogError(this, getStringResourceByName(it))
        })

        // The subscription is kept in disposeBag along with the activity's other subscriptions.
        disposeBag.add(
            mViewModel.isUpdateEmailSuccess.subscribe {
                // With an unverified profile, the address just submitted is re-read from the
                // field. With a verified one, newEmail stays empty, and both branches open the
                // same screen.
                if (!GlobalStorage.profile!!.email_verified) {
                    newEmail = etEmail.text.trim().toString()
                    goVerifyEmail()
                } else {
                    //verified and needn't verify
                    newEmail = ""
                    goVerifyEmail()

                }

            }
        )
    }

    private fun goVerifyEmail() {
        startActivity(Intent(this, UpdateEmailSuccessActivity::class.java))
        // Finishing removes the form from the back stack, so going back from the success screen
        // does not return here.
        finish()
    }

    /**
     * shows the submit button and enables it only for a valid email that differs from the current one
     */
    fun validateAll() {
        lnSubmit.visibility = View.VISIBLE

        if (isValidEmail(etEmail.text) && isEmailDuplicate(etEmail.text.toString())) {

            lnSubmit.alpha = 1.0f
            lnSubmit.isEnabled = true

        } else {

            lnSubmit.alpha = 0.3f
            lnSubmit.isEnabled = false

        }

    }

    //validate email
    fun isValidEmail(target: CharSequence): Boolean {
        // The empty check turns down a blank field before the pattern match runs.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    fun isEmailDuplicate(email: String): Boolean {
        // Despite the name, this returns true when the address is new. With no stored email, any
        // input counts as new. The input is trimmed, but the stored value is compared as it is.
        return if (GlobalStorage.profile!!.email != null && GlobalStorage.profile!!.email!!.isNotEmpty()) {
            email.trim() != GlobalStorage.profile!!.email
        } else {
            true
        }
    }
}
