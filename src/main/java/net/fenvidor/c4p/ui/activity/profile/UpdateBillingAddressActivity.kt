/*
 * Edits the signed-in user's billing address. It prefills the field from the profile in
 * GlobalStorage and sends the typed text to UpdateProfileViewModel when Submit is tapped. Loading,
 * error and success signals from the view model drive a spinner, alerts and closing the screen.
 * Observers are bound in onCreate, before onStart wires the form.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.Observer

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_update_billing_address.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage

import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateBillingAddressActivity : BaseActivity() {
    private val mViewModel: UpdateProfileViewModel by viewModel()
    /**
     * Set on the first onStart so the form is set up only once.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_billing_address)
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // The form is set up on the first start only; a later one (back from another app) keeps
        // what the user entered.
        if (started) return
        started = true
        ivBack.setOnClickListener { back() }
        // The prefill runs before the text watcher is attached, so it does not call validateAll.
        if (GlobalStorage.getProfile()?.billingAddress?.isNotEmpty() == true) {
            etBillingAddress.setText(GlobalStorage.getProfile()?.billingAddress)
        }
        ivClearFirst.setOnClickListener {
            //clear billing address
            etBillingAddress.text.clear()
        }
        lnSubmit.setOnClickListener {
            mViewModel.updateBillingAddress(
                billingAddress = etBillingAddress.text.toString()
            )
        }

        // The clear icon stays hidden until the field gains focus.
        ivClearFirst.visibility = View.GONE
        etBillingAddress.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ivClearFirst.visibility = View.VISIBLE
            } else {
                ivClearFirst.visibility = View.GONE
            }
        }
        etBillingAddress.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

        })

        // Submit starts hidden, even with a prefilled address. It appears only after the user
        // changes the text.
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

        mViewModel.error.observe(this, Observer { error: Error ->
            showSimpleAlert(error.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer { resId: Int ->
            showSimpleAlert(getString(resId))
        })

        // Any value emitted on isUpdateSuccess closes the screen; the Boolean itself is not read.
        disposeBag.add(
            mViewModel.isUpdateSuccess.subscribe(Consumer<Boolean> {
                finish()
            })
        )
    }

    /**
     * Runs on every text change, including a clear from ivClearFirst. For example, "a" shows
     * Submit, and clearing back to "" hides it.
     */
    fun validateAll(){
        if(etBillingAddress.text != null && etBillingAddress.text.isNotEmpty()){
            lnSubmit.visibility = View.VISIBLE
        }else{
            lnSubmit.visibility = View.GONE
        }
    }

}
