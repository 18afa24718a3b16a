/*
 * Lets the user choose a country from a list and submit it as the profile's country. onCreate
 * binds the view model's loading, error and success streams and fills the list, sorted by name.
 * onStart then wires the list toggle, fills the label from the stored profile and sets up submit.
 * Picking a row in onClickItem stores the key, shows its name and calls validateAll, which reveals
 * submit when the label has text. A successful update finishes the activity, and errors show as
 * alerts.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_update_country.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.profile.adapter.CountryAdapter
import net.fenvidor.c4p.ui.activity.profile.adapter.CountryListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateCountryActivity : BaseActivity(), CountryListener {
    private val mViewModel: UpdateProfileViewModel by viewModel()
    private var started = false
    private lateinit var countryAdapter: CountryAdapter
    var isShowList: Boolean = false
    /**
     * Holds the country key, not the shown name, and it is what submit sends. It stays empty until
     * the stored profile or a picked row sets it.
     */
    var country = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_country)

        bindViewModel()
        // Entries pair a key with a display name and are ordered by lower-cased name, so
        // ("x","apple") comes before ("y","Banana") even though "B" sorts before "a" by raw code.
        initListCountry(GlobalStorage.listCountries.toList().sortedBy { (_, value) -> value.toLowerCase() })
    }

    override fun onStart() {
        super.onStart()
        // The form is set up on the first start only; a later one (back from another app) keeps
        // what the user entered.
        if (started) return
        started = true

        ivBack.setOnClickListener { back() }

        // Toggles the country list open or closed
        etCountry.setOnClickListener {
            if (isShowList) {
                isShowList = false
                recyclerView.visibility = View.GONE
                ivClearFirst.rotation = 0f
                // Closing the list checks the label again to decide on submit, while opening it at
                // the next branch always hides submit.
                validateAll()
            } else {
                isShowList = true
                recyclerView.visibility = View.VISIBLE
                ivClearFirst.rotation = 180f
                lnSubmit.visibility = View.GONE

            }
        }

        // Starts from the profile's stored country, with submit hidden.
        GlobalStorage.profile?.country?.let {
            if (it.isNotEmpty()) {
                etCountry.text = GlobalStorage.listCountries[it]
                country = it
            }
        }
        lnSubmit.setOnClickListener {
            mViewModel.updateCountry(country)
        }
        // Submit only shows again after the list closes or a row is picked, through validateAll.
        lnSubmit.visibility = View.GONE
    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer { if (it) { showLoading() } else { hideLoading() } })
        mViewModel.error.observe(this, Observer { showSimpleAlert(it.localizedMessage) })
        mViewModel.errorResId.observe(this, Observer { showSimpleAlert(getString(it)) })
        // The subscription is held in disposeBag, and every emission closes the screen.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })
    }

    private fun initListCountry(list: List<Pair<String, String>>) {
        countryAdapter = CountryAdapter(list, this)
        recyclerView.layoutManager = LinearLayoutManager(this.applicationContext)
        recyclerView.adapter = countryAdapter
    }

    override fun onClickItem(key: String) {
        isShowList = false
        recyclerView.visibility = View.GONE
        country = key
        ivClearFirst.rotation = 0f
        // For an unknown key the label keeps its old text, but country still changes to that key.
        if (GlobalStorage.listCountries[key] != null) {
            etCountry.text = GlobalStorage.listCountries[key]
        }

        validateAll()
    }

    fun validateAll() {
        // Only the label text decides whether submit shows, not the value in country.
        if (etCountry.text != null && etCountry.text.isNotEmpty()) {
            lnSubmit.visibility = View.VISIBLE
        } else {
            lnSubmit.visibility = View.GONE
        }
    }


}
