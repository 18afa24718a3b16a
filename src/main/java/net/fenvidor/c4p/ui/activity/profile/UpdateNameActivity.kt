/*
 * Lets the user edit the first and last name of the profile held in GlobalStorage and send both to
 * UpdateProfileViewModel.updateName. onCreate binds the view model's loading, error and errorResId
 * streams to the loading indicator and alerts, and each success emission closes the screen.
 * onStart fills and wires the form once, guarded by the started flag. After that, each text change
 * in either field runs validateAll, which decides whether the submit button is shown.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_update_name.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage

class UpdateNameActivity : BaseActivity() {

    private val mViewModel by viewModel<UpdateProfileViewModel>()
    /**
     * Set on the first onStart so that listeners and prefilled text are applied only once per
     * activity instance.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_name)
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // The form is set up on the first start only; a later one (back from another app) keeps
        // what the user entered.
        if (started) return
        started = true
        ivBack.setOnClickListener { back(); }
        val profile = GlobalStorage.profile
        // With no stored profile both fields stay empty and the description keeps its layout text.
        if (profile != null) {
            if (profile.firstName?.isNotEmpty() == true) {
                etFirstName.setText(profile.firstName.toString())
            }
            if (profile.lastName?.isNotEmpty() == true) {
                etLastName.setText(profile.lastName.toString())
            }
            // Puts the cursor after the prefilled first name, for example at position 4 for a
            // four-letter name.
            etFirstName.setSelection(etFirstName.text.length)
            tvDesc.text = getString(R.string.update_name_desc_1) + " " + profile.fullName + getString(
                    R.string.update_name_desc_2)
        }

        ivClearFirst.setOnClickListener {
            etFirstName.text.clear()
        }

        ivClearLast.setOnClickListener {
            etLastName.text.clear()
        }

        // Sends the raw field text without trimming; the button can only be reached after
        // validateAll has made it visible.
        lnSubmit.setOnClickListener {
            mViewModel.updateName(etFirstName.text.toString(), etLastName.text.toString())
        }
        ivClearFirst.visibility = View.GONE
        ivClearLast.visibility = View.GONE
        // Each clear icon is visible only while its own field has focus.
        etFirstName.setOnFocusChangeListener { _: View, b: Boolean ->
            if (b) {
                ivClearFirst.visibility = View.VISIBLE
            } else {
                ivClearFirst.visibility = View.GONE
            }
        }

        etLastName.setOnFocusChangeListener { _: View, b: Boolean ->
            if (b) {
                ivClearLast.visibility = View.VISIBLE
            } else {
                ivClearLast.visibility = View.GONE
            }
        }
        // These watchers are added after the fields are prefilled, so the setText calls above do
        // not run validateAll and the button stays hidden until the user types.
        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

        })

        etLastName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

        })

        // Submit stays hidden until one of the names is edited
        lnSubmit.visibility = View.GONE
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        // Kept in disposeBag, unlike the LiveData observers, which follow the activity lifecycle
        // themselves.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })
    }

    /**
     * Shows submit only when both fields are non-empty: a first name with an empty last name hides
     * it, and both filled shows it. A field holding only spaces still counts as filled.
     */
    fun validateAll() {
        if (etFirstName.text?.isNotEmpty() == true && etLastName.text?.isNotEmpty() == true) {
            lnSubmit.visibility = View.VISIBLE
        } else {
            lnSubmit.visibility = View.GONE
        }
    }
}
