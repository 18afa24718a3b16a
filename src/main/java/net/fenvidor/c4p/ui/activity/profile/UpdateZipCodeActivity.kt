/*
 * Lets the user edit the zip code stored in the cached profile and send it to
 * UpdateProfileViewModel.updateZipCode. onCreate sets the layout and binds the view-model streams
 * once, while onStart wires the form on its first run: it prefills etZipcode from
 * GlobalStorage.profile, then attaches the back, clear and submit handlers. After each edit,
 * validateAll shows the submit button only when the field holds exactly five characters. Loading
 * state, error alerts and closing the screen after a successful update are driven by the view
 * model.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateZipCodeActivity: BaseActivity(){
    /**
     * Supplied by Koin's viewModel delegate; its loading, error, errorResId and isUpdateSuccess
     * outputs drive this screen.
     */
    private val mViewModel: UpdateProfileViewModel by viewModel()
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_zipcode)
        // Bound once per activity instance here, so returning to the screen never stacks extra
        // observers.
        bindViewModel()

    }

    override fun onStart() {
        super.onStart()
        // The form is set up on the first start only; a later one (back from another app) keeps
        // what the user entered.
        if (started) return
        started = true

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            this.back()
        }

        // Prefills only for a cached profile with a non-empty zip code. The watcher is not
        // attached yet, so this does not run validateAll.
        if (GlobalStorage.profile != null) {
            if (GlobalStorage.profile!!.zipCode != null && GlobalStorage.profile!!.zipCode!!.isNotEmpty()) {
                findViewById<EditText>(R.id.etZipcode).setText(GlobalStorage.profile!!.zipCode.toString())
            }
        }


        findViewById<ImageView>(R.id.ivClearFirst).setOnClickListener {
            findViewById<EditText>(R.id.etZipcode).text.clear()
        }

        findViewById<LinearLayout>(R.id.lnSubmit).setOnClickListener {
            mViewModel.updateZipCode(findViewById<EditText>(R.id.etZipcode).text.toString())
        }


        // The clear icon stays hidden except while the zip field has focus.
        findViewById<ImageView>(R.id.ivClearFirst).visibility = View.GONE

        findViewById<EditText>(R.id.etZipcode).setOnFocusChangeListener(View.OnFocusChangeListener{ _, hasFocus ->
            if (hasFocus) {
                findViewById<ImageView>(R.id.ivClearFirst).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivClearFirst).visibility = View.GONE
            }
        })
        findViewById<EditText>(R.id.etZipcode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }
            override fun afterTextChanged(s: Editable) {

            }
        })
        // Hidden after the prefill, so even a valid stored zip code needs an edit before submit
        // shows.
        findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.GONE

    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading() else hideLoading()
        })
        mViewModel.error.observe(this, Observer { error ->
            showSimpleAlert(error.localizedMessage)
        })
        mViewModel.errorResId.observe(this, Observer { error ->
            showSimpleAlert(getString(error))
        })
        // Closes the screen when the update succeeds. The subscription goes into BaseActivity's
        // disposeBag.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })
    }


    /**
     * Submit is shown only for a length of exactly 5. For example, "1234" hides it, "12345" shows
     * it, and a sixth character hides it again.
     */
    fun validateAll() {
        if(findViewById<EditText>(R.id.etZipcode).text != null && findViewById<EditText>(R.id.etZipcode).text.isNotEmpty() && (findViewById<EditText>(R.id.etZipcode).text.length == 5)) {
            findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.GONE
        }
    }
}
