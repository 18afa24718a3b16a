/*
 * Lets the user enter a new phone number, reformats it as they type, and sends the bare digits to
 * UpdateProfileViewModel after a confirmation dialog. onCreate wires the view model observers, and
 * the first onStart sets up the form and a TextWatcher that rewrites the field and calls
 * validateAll on every edit. The stored number in GlobalStorage.profile is used to prefill the
 * field, to decide whether submit is allowed and to pick the next screen. A success event hands
 * the number to UpdatePhoneNewOTPActivity.newPhone and opens either the old-phone or the new-phone
 * OTP screen.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_update_phone.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdatePhoneActivity: BaseActivity() {

    private val mViewModel: UpdateProfileViewModel by viewModel()

    private var phoneWatcher: TextWatcher? = null
    /**
     * Guards the one-time setup in onStart, so listeners and the watcher are not attached twice.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_phone)
        bindViewModel()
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

        // The prefill runs before the watcher is attached, so it does not trigger validation, and
        // submit stays hidden until the first edit.
        if (GlobalStorage.profile != null && GlobalStorage.profile!!.phoneNumber != null && GlobalStorage.profile!!.phoneNumber!!.isNotEmpty()) {
            val phoneNumber = Utils.formatPhoneNumber(GlobalStorage.profile!!.phoneNumber.toString())
            etPhoneNumber.setText(phoneNumber)
        }

        ivClearFirst.setOnClickListener {
            etPhoneNumber.text.clear()
        }

        lnSubmit.setOnClickListener {
            val title = getString(R.string.string_confirm_update_phone)

            // Only a tap on the confirm button sends the update, with separators stripped from the
            // field text.
            DialogUtil.showDialogConfirmChangeEmail(
                this, title, getString(R.string.yes), View.OnClickListener {
                    DialogUtil.dismiss()
                    val unformatedPhoneNumber = Utils.getUnformatedPhoneNumber(etPhoneNumber.text.toString())
                    mViewModel.updatePhone(unformatedPhoneNumber)
                }
            )
        }

        ivClearFirst.visibility = View.GONE
        // The clear button is visible only while the field has focus.
        etPhoneNumber.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                ivClearFirst.visibility = View.VISIBLE
            } else {
                ivClearFirst.visibility = View.GONE
            }
        }

        // Drops any earlier watcher before adding a new one; the new one is stored into
        // phoneWatcher via also.
        phoneWatcher?.let { etPhoneNumber.removeTextChangedListener(it) }
        etPhoneNumber.addTextChangedListener(
            object : TextWatcher {
                // lastValue is the formatted text this watcher last wrote, and currentSelection is
                // the edit start captured in beforeTextChanged.
                var lastValue = ""
                var currentSelection = 0

                override fun afterTextChanged(s: Editable) {
                    // This check stops the watcher's own rewrite from recursing: clear() produces
                    // an empty string, which the length check skips, and append(formatted) equals
                    // lastValue, so it is skipped too.
                    if (s.toString() != lastValue) {
                        if (s.length > 0) {
                            // A deletion is detected only by the text getting shorter, and
                            // lastInput is the old text's final character.
                            val isDelete = lastValue.length > s.toString().length
                            val lastInput = if (isDelete) lastValue[lastValue.length - 1] else null

                            var inputText = s.toString()
                            if (isDelete && lastInput != null && !lastInput.isDigit() && currentSelection == s.length) {
                                //If we deleted a non-digit character at the end, lets delete
                                //one more real character to avoid the formatting snapping right
                                //back to the previous format.
                                while (!inputText!![inputText.length - 1].isDigit()) {
                                    inputText = inputText.substring(0, inputText.length - 1)
                                }
                                inputText = inputText.substring(0, inputText.length - 1)

                            }

                            // lastValue is set before clear() and append(), so the nested
                            // callbacks those calls fire see no change.
                            val formatted = Utils.formatPhoneNumber(inputText)
                            val wasIncreased = s.toString().length > lastValue.length
                            lastValue = formatted
                            etPhoneNumber.text.clear()
                            etPhoneNumber.append(formatted)

                            // For an insertion the cursor goes one past where the edit started and
                            // then steps right over non-digit characters. For example, with
                            // currentSelection 3, it tries position 4 and moves further while the
                            // character before it, then the character at it, is a separator.
                            if (wasIncreased) {
                                var newSelection = currentSelection + 1
                                etPhoneNumber.setSelection(Math.min(etPhoneNumber.text.length, newSelection))

                                // Move the cursor past formatting characters around the new input
                                while (newSelection - 1 < etPhoneNumber.text.length && !etPhoneNumber.text[newSelection - 1].isDigit()) {
                                    newSelection++
                                    etPhoneNumber.setSelection(
                                        Math.min(
                                            etPhoneNumber.text.length,
                                            newSelection
                                        )
                                    )
                                }
                                while (newSelection < etPhoneNumber.text.length && !etPhoneNumber.text[newSelection].isDigit()) {
                                    newSelection++
                                    etPhoneNumber.setSelection(
                                        Math.min(
                                            etPhoneNumber.text.length,
                                            newSelection
                                        )
                                    )
                                }
                            } else {
                                // Deletions and same-length edits keep the cursor at the captured
                                // edit start, clamped to the new length.
                                etPhoneNumber.setSelection(Math.min(etPhoneNumber.text.length, currentSelection))
                            }

                            // Reset so that a later edit starting at position 0, which
                            // beforeTextChanged ignores, does not reuse a stale position.
                            currentSelection = 0
                        }
                    }
                    validateAll()
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // A start of 0 is not stored, leaving currentSelection at its reset value of
                    // 0.
                    if (start > 0)
                        currentSelection = start
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            }.also { phoneWatcher = it }
        )

        // Submit stays hidden until validateAll first runs from the watcher.
        lnSubmit.visibility = View.GONE
    }

    /**
     * The LiveData observers are bound to this activity's lifecycle, and the Rx subscription is
     * released through the base class's disposeBag.
     */
    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading() else hideLoading()
        })
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })
        mViewModel.errorResId.observe(this, Observer {
            val title = getString(it)

            DialogUtil.showDialogError(this, title)
        })
        mViewModel.errorResIdString.observe(this, Observer {
            DialogUtil.showDialogError(
                this,
                getStringResourceByName(
                    this,
                    it
                )
            )
        })

        // The number is read again from the field, not taken from the call, and placed in a static
        // field that the OTP screens can read. A profile with a verified phone goes through the
        // old-phone OTP first.
        disposeBag.add(mViewModel.isUpdatePhoneSuccess.subscribe {
            val unformatedPhoneNumber = Utils.getUnformatedPhoneNumber(etPhoneNumber.text.toString())
            UpdatePhoneNewOTPActivity.newPhone = unformatedPhoneNumber
            if (GlobalStorage.profile!!.phone_number_verified) {
                goVerifyOldPhone()
            } else {
                goVerifyNewPhone()
            }
        })
    }

    /**
     * Submit is enabled only for exactly 10 digits that differ from the stored number. Otherwise
     * it is dimmed to 0.3 alpha and disabled. The description text switches with the state, and
     * GlobalStorage.profile must be set.
     */
    fun validateAll() {
        lnSubmit.visibility = View.VISIBLE
        val unformatedPhone = Utils.getUnformatedPhoneNumber(etPhoneNumber.text.toString())
        if (
            unformatedPhone.length == 10 &&
            unformatedPhone != GlobalStorage.profile!!.phoneNumber
        ) {
            lnSubmit.setAlpha(1.0f)
            lnSubmit.isEnabled = true
            tvDesc.text = getString(R.string.update_phone_desc2)
        } else {
            lnSubmit.setAlpha(0.3f)
            lnSubmit.isEnabled = false
            tvDesc.text = getString(R.string.update_phone_desc1)
        }
    }

    /**
     * finish() removes this screen, so going back from the OTP screen does not return to it.
     */
    private fun goVerifyOldPhone() {
        startActivity(
            Intent(
                this,
                UpdatePhoneOldOTPActivity::class.java
            )
        )
        finish()
    }

    /**
     * Used when the stored phone is not verified; this screen also finishes here.
     */
    private fun goVerifyNewPhone() {
        startActivity(Intent(this, UpdatePhoneNewOTPActivity::class.java))
        finish()
    }
}
