package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_update_city.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UpdateCityActivity : BaseActivity() {

    private val mViewModel by lazy { getViewModel<UpdateProfileViewModel>() }
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_city)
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

        if (GlobalStorage.profile != null){
            // A null or empty saved city leaves the field untouched.
            if (GlobalStorage.profile!!.city != null && GlobalStorage.profile!!.city!!.isNotEmpty()){
                etCity.setText(GlobalStorage.profile!!.city.toString())
            }
        }

        ivClearFirst.setOnClickListener {
            // Clearing fires onTextChanged, so validateAll also hides the submit button.
            etCity.text.clear()
        }
        
        lnSubmit.setOnClickListener {
            mViewModel.updateCity(etCity.text.toString())
        }

        // The clear button appears only while the field has focus.
        ivClearFirst.visibility = View.GONE

        etCity.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                ivClearFirst.visibility = View.VISIBLE
            } else {
                ivClearFirst.visibility = View.GONE
            }
        }

        // Attached after the prefill, so its setText does not trigger validateAll.
        etCity.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // Runs after the prefill and after the watcher is attached, so submit stays hidden
        // even when a saved city is shown, until the text is edited.
        lnSubmit.visibility = View.GONE
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading()
            else hideLoading()
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        // A successful update closes this screen; the subscription is kept in disposeBag.
        disposeBag.add(
            mViewModel.isUpdateSuccess.subscribe { finish() }
        )

    }

    // The submit button is shown only while a city is entered.
    fun validateAll(){
        if (etCity.text!= null && etCity.text.isNotEmpty())
            lnSubmit.visibility = View.VISIBLE
        else
            lnSubmit.visibility = View.GONE
    }


}
