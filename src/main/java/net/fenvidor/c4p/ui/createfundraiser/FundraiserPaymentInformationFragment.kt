/*
 * Runs one step of fundraiser creation, where the user sets a donation goal, a tax-deductible
 * choice with an employer identifier, and a Stripe account. Text watchers and the tax buttons
 * write into CreateFundraiserCache.data, then recheck the form to enable or dim Next and notify
 * the listener. onDataChanged goes the other way, pushing cache values back into the views only
 * where they differ. For Stripe, a button asks viewModel for a key, its navigateToStripeConnect
 * event launches StripeConnectActivity, the returned code goes to the shared activityViewModel,
 * and its stripeAccount LiveData switches the views and stores the account in the cache. The fee
 * label shows 100 minus the split-ratio setting that matches the fundraiser type.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_payment_information.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.EventObserver
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.model.StripeKey
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.CreateFundraiserBaseFragment

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraiserPaymentInformationFragment : CreateFundraiserBaseFragment() {

    companion object {
        const val TAG = "FundraiserPaymentInformationFragment"
        /**
         * Used to launch StripeConnectActivity and to recognise its result in onActivityResult.
         */
        private const val REQUEST_CODE_STRIPE_CONNECT = 123
        fun newInstance(): FundraiserPaymentInformationFragment {
            return FundraiserPaymentInformationFragment()
        }
    }

    /**
     * Lazy, so one bag lives as long as the fragment; onDestroyView calls clear rather than
     * dispose, which leaves it usable when the view is recreated.
     */
    val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }
    private val mSettingViewModel: FundraiserSettingsViewModel by viewModel()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addEvents()
        observeData()
        bindData()
        // Each emission is appended to fundraiserSettings, and getValueFromType returns the first
        // name that matches. With a matching value of "20", the fee text is 100 - 20 = 80,
        // formatted by Utils.simpleDouble, followed by "%".
        disposeBag.add(mSettingViewModel.fundraiserSettings.subscribe {
            fundraiserSettings.addAll(it)
            tvFee.text =
                "${Utils.simpleDouble(100 -getValueFromType(CreateFundraiserCache.data.type ?: ""))}%"
        })
        mSettingViewModel.getSettings()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes, a cancelled result or null data are ignored, so
        // stripeAccount keeps its previous value.
        if (requestCode == REQUEST_CODE_STRIPE_CONNECT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val authCode = StripeConnectActivity.extractAuthorizationCode(data)
                activityViewModel.connectStripe(authCode)
            }
        }
    }

    private val fundraiserSettings = mutableListOf<Setting>()

    // Settings are named "DONATION_SPLIT_RATIO_<TYPE>", with underscores in the type standing for spaces
    private fun getValueFromType(type: String): Double {
        fundraiserSettings.forEach {
            if ((it.name ?: "").replace("DONATION_SPLIT_RATIO_", "").replace("_", " ") == type) {
                return it.value?.toDouble() ?: 0.0
            }
        }
        return 0.0
    }

    private fun observeData() {
        viewModel.navigateToStripeConnect.observe(
            viewLifecycleOwner,
            EventObserver {
                openStripeConnect(it)
            }
        )
    }

    private fun bindData() {
        // A non-null account hides the connect prompts and shows the email, or stripe_id when the
        // email is null or empty. It is then copied into the cache so later steps see it. A null
        // account restores the connect prompts.
        activityViewModel.stripeAccount.observe(
                this,
                Observer {
                    if (it != null) {
                        tvStripeConnect.visibility = View.GONE
                        btnStripeConnect.visibility = View.GONE
                        viewBankInfo.visibility = View.VISIBLE
                        tvStripeCondition.visibility = View.GONE
                        if (it.email != null && it.email.toString().isNotEmpty()) {
                            stripeEmail.text = it.email
                        } else {
                            stripeEmail.text = it.stripe_id
                        }

                        CreateFundraiserCache.data.stripeAccount = it
                    } else {
                        tvStripeConnect.visibility = View.VISIBLE
                        btnStripeConnect.visibility = View.VISIBLE
                        viewBankInfo.visibility = View.GONE
                        tvStripeCondition.visibility = View.VISIBLE
                    }

                }
        )
    }

    /**
     * Last value applied by setTax. onDataChanged compares it with the cache: since it starts
     * false, a cached true or a cached null both differ, and null ends up as setTax(false), which
     * writes false back into the cache.
     */
    private var tax = false
    /**
     * Shared with the host activity, which owns stripeAccount and connectStripe.
     */
    private val activityViewModel: CreateFundraiserViewModel by sharedViewModel()

    private val viewModel: FundraiserPaymentInformationViewModel by viewModel()

    private fun addEvents() {
        btnNext.setOnClickListener {
            listener?.onNext()
        }
        lnYes.setOnClickListener {
            setTax(true)
        }

        lnNo.setOnClickListener {
            setTax(false)
        }

        etIdentifierNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The raw text is stored on every keystroke, including an empty string.
                CreateFundraiserCache.data.employerId = s.toString()
                checkFormComplete()
                listener?.onDataChanged()
            }
        })

        etDonationGoal.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty or unparsable text such as "1,000" stores null, which isFormCompleted
                // treats as incomplete.
                CreateFundraiserCache.data.donationGoal = s.toString().toDoubleOrNull()
                checkFormComplete()
                listener?.onDataChanged()
            }
        })

        // This button and changeStripeAccountButton start the same key request, which ends in
        // openStripeConnect.
        btnStripeConnect.setOnClickListener {
            viewModel.getStripeKey()
        }

        changeStripeAccountButton.setOnClickListener {
            viewModel.getStripeKey()
        }
    }

    private fun checkFormComplete() {
        if (isFormCompleted()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    /**
     * The goal must parse to a value above 0, so "0" or "abc" fails. Any type other than
     * "INDIVIDUAL" also needs a tax choice, and a true choice needs a non-blank identifier. A
     * non-individual type with false passes without one.
     */
    private fun isFormCompleted(): Boolean {
        if (etDonationGoal.text.toString().trim().isEmpty() || (etDonationGoal.text.toString()
                .toDoubleOrNull() ?: 0.0) <= 0
        ) {
            return false
        }
        if (CreateFundraiserCache.data.type != "INDIVIDUAL") {
            if (CreateFundraiserCache.data.taxDeductible == null) {
                return false
            }

            if (CreateFundraiserCache.data.taxDeductible == true) {
                if (etIdentifierNumber.text.toString().trim().isEmpty()) {
                    return false
                }

            }
        }

        return true
    }

    private fun enableButton() {
        btnNext.alpha = 1f
        // With isClickable false, touches no longer reach the click listener set in addEvents, so
        // Next cannot fire while dimmed.
        btnNext.isClickable = true
        btnNext.isFocusable = true
    }

    private fun disableButton() {
        btnNext.alpha = 0.3f
        btnNext.isClickable = false
        btnNext.isFocusable = false
    }

    private fun setTax(value: Boolean) {
        tax = value
        // Storing the choice in the cache is what isFormCompleted and onDataChanged read. It must
        // happen before checkFormComplete below.
        CreateFundraiserCache.data.taxDeductible = value
        if (value) {
            ivYes.setImageResource(R.drawable.ic_checked)
            ivNo.setImageResource(R.drawable.ic_tax_unselect)
            tvEmployerId.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.colorGray
                )
            )
            // A true choice shows the editable identifier, and false shows
            // etIdentifierNumberHolder in its place.
            etIdentifierNumber.visibility =
                View.VISIBLE
            etIdentifierNumberHolder.visibility =
                View.GONE
        } else {
            ivNo.setImageResource(R.drawable.ic_checked)
            ivYes.setImageResource(R.drawable.ic_tax_unselect)
            tvEmployerId.setTextColor(
                ContextCompat.getColor(
                    activity!!,
                    R.color.colorGray40
                )
            )
            etIdentifierNumber.visibility =
                View.GONE
            etIdentifierNumberHolder.visibility =
                View.VISIBLE
        }
        checkFormComplete()
        listener?.onDataChanged()
    }

    override fun onDestroyView() {
        // Stops the settings subscription from writing to tvFee after the views it references are
        // gone.
        disposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Each setText is guarded by a difference check because setText fires the text watchers, which
     * rewrite the cache and call listener.onDataChanged again. For example, a field "50" parses to
     * 50.0, equal to a cached 50.0, so the text and cursor are left untouched.
     */
    override fun onDataChanged() {
        if (tax != CreateFundraiserCache.data.taxDeductible) {
            setTax(CreateFundraiserCache.data.taxDeductible ?: false)
        }
        if (etDonationGoal.text.toString()
                .toDoubleOrNull() != CreateFundraiserCache.data.donationGoal
        ) {
            if (CreateFundraiserCache.data.donationGoal != null) {
                etDonationGoal.setText(
                    Utils.simpleDouble(CreateFundraiserCache.data.donationGoal)
                )
            } else {
                etDonationGoal.setText("")
            }
        }
        if (etIdentifierNumber.text.toString() != CreateFundraiserCache.data.employerId) {
            etIdentifierNumber.setText(CreateFundraiserCache.data.employerId ?: "")
        }

        // Hides the same sections whose checks isFormCompleted skips for "INDIVIDUAL".
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            viewTax.visibility = View.GONE
            viewEmployerId.visibility = View.GONE
        } else {
            viewTax.visibility = View.VISIBLE
            viewEmployerId.visibility = View.VISIBLE
        }

        tvFee.text =
            "${Utils.simpleDouble(100 -getValueFromType(CreateFundraiserCache.data.type ?: ""))}%"
        checkFormComplete()
    }

    private fun openStripeConnect(stripeKey: StripeKey) {
        // Returns silently if the fragment is detached, so the Stripe event is dropped.
        val activity = activity ?: return
        startActivityForResult(
            StripeConnectActivity.createIntent(activity, stripeKey),
            REQUEST_CODE_STRIPE_CONNECT
        )
    }
}
