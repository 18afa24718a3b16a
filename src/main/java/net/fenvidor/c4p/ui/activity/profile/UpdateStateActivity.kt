/*
 * Lets the user edit the state stored in the cached profile and send it to
 * UpdateProfileViewModel.updateState. onCreate sets the layout and binds the view-model streams
 * once, while onStart wires the form on its first run: it prefills the field from
 * GlobalStorage.profile, then attaches the back, clear and submit handlers. A text watcher calls
 * validateAll on each edit, so the submit button is visible only while the field holds text.
 * Loading, error alerts and closing on success all come from the view model.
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

class UpdateStateActivity: BaseActivity(){
    /**
     * Supplied by Koin's viewModel delegate; its loading, error, errorResId and isUpdateSuccess
     * outputs drive this screen.
     */
    private val mViewModel: UpdateProfileViewModel by viewModel()
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_state)
        // Bound in onCreate rather than onStart, so a second start never adds duplicate observers
        // or subscriptions.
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

        // Prefills only when a profile is cached and its state is non-empty. This runs before the
        // text watcher is attached, so it does not call validateAll.
        if (GlobalStorage.profile != null) {
            if (GlobalStorage.profile!!.state != null && GlobalStorage.profile!!.state!!.isNotEmpty()) {
                findViewById<EditText>(R.id.etState).setText(GlobalStorage.profile!!.state.toString())
            }
        }


        findViewById<ImageView>(R.id.ivClearFirst).setOnClickListener {
            findViewById<EditText>(R.id.etState).text.clear()
        }

        findViewById<LinearLayout>(R.id.lnSubmit).setOnClickListener {
            mViewModel.updateState(findViewById<EditText>(R.id.etState).text.toString())
        }


        // The clear icon starts hidden and is shown only while the field has focus.
        findViewById<ImageView>(R.id.ivClearFirst).visibility = View.GONE

        findViewById<EditText>(R.id.etState).setOnFocusChangeListener(View.OnFocusChangeListener{ _, hasFocus ->
            if (hasFocus) {
                findViewById<ImageView>(R.id.ivClearFirst).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivClearFirst).visibility = View.GONE
            }
        })
        findViewById<EditText>(R.id.etState).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }
            override fun afterTextChanged(s: Editable) {

            }
        })
        // Hidden last, so a prefilled value alone never shows submit; it appears once the user
        // edits the field.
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
        // A success event closes the screen. The subscription is kept in disposeBag from
        // BaseActivity.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })
    }


    /**
     * Runs on every text change. For example, tapping the clear icon empties the field and hides
     * submit, and typing one character shows it again.
     */
    fun validateAll() {
        if(findViewById<EditText>(R.id.etState).text != null && findViewById<EditText>(R.id.etState).text.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.GONE
        }
    }
}
