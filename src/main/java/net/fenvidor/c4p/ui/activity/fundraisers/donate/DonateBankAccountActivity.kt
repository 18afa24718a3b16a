/*
 * Collects US bank account details for a donation, turns them into a Stripe bank account token,
 * and passes that token to DonateViewModel to record the donation. The amount, fundraiser, public
 * key, visibility flag and ref code come from companion-object state on DonateActivity and
 * FundraiserDetailActivity, so that state must be set before this screen opens. onCreate sets the
 * Next button's initial state, subscribes to the view model and fills in the charge summary.
 * onStart attaches the field listeners and the Next handler that calls onAddBank. Next is disabled
 * on tap and re-enabled by each error path; a successful donation opens the success screen and
 * finishes this one.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.BankAccount
import com.stripe.android.model.Token
import java.util.Date
import kotlinx.android.synthetic.main.activity_bank_account.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity.Companion.fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.amount
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.isPublicInfor
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.keyPublic
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.ref_code_uuid
import org.koin.androidx.viewmodel.ext.android.viewModel

class DonateBankAccountActivity : BaseActivity() {

    private val mViewModel: DonateViewModel by viewModel<DonateViewModel>()
    /**
     * Labels offered in the type dialog; the chosen label is lowercased before asBankAccountType,
     * so "Company" is passed as "company".
     */
    var type: List<String> = listOf("Individual", "Company")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bank_account)
        validateAll()
        bindViewModel()
        initData()
    }

    fun initData() {
        tvTitle.text = fundraiser.name

        tvDonation.text = Utils.formatNumber(amount)

        // The total comes from calculateTotalByBank, and the fee shown below is that total minus
        // the donation amount.
        tvTotalCharge.text = Utils.formatNumber(Utils.calculateTotalByBank(amount))

        tvFee.text =
            Utils.formatNumber(Utils.calculateTotalByBank(amount) - amount)

    }

    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener {
            // The back arrow asks for confirmation before leaving, while lnDiscard leaves at once.
            DialogUtil.showDialogDiscardDonation(this, View.OnClickListener {
                DialogUtil.dismiss()
                this.back()
            })
        }

        lnDiscard.setOnClickListener { this.back() }
        edType.setOnClickListener {
            val dropdown_menu = SelectionDialog(
                this,
                data = type,
                title = getString(R.string.bank_account_type)
            )
            dropdown_menu.listener = object : SelectionDialog.Listener {
                override fun onSelectionDialogSelected(position: Int, value: String) {
                    // Setting edType's text also fires edType's own TextWatcher, so validateAll
                    // runs again from there.
                    edType.text = type[position]
                    validateAll()
                }

                override fun onSelectionDialogCanceled() {

                }

            }
            dropdown_menu.show()
        }

        // Every edit to the routing number, account number, holder name or type re-checks the
        // form, so Next tracks the current input.
        edRoutingNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        edAccountNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        edBankHolderName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        edType.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                validateAll()
            }

            override fun afterTextChanged(s: Editable) {

            }

        })


        lnNext.setOnClickListener {
            // Disabled immediately so repeated taps cannot start several token requests; only the
            // error paths turn it back on, and the form check turns it on again after the next
            // edit.
            lnNext.isEnabled = false
            // Currency and country are fixed to USD and the US regardless of input.
            onAddBank(
                edRoutingNumber.text.toString(),
                edAccountNumber.text.toString(),
                "usd",
                "US",
                edBankHolderName.text.toString(),
                edType.text.toString().toLowerCase()
            )
        }

    }

    fun onAddBank(
        routingNumber: String,
        accountNumber: String,
        currency: String,
        countryCode: String,
        accountHolderName: String,
        accountType: String
    ) {

        // Only the holder name, type, country, currency and routing number go into the
        // constructor; the account number is attached through copy.
        val bankAccount = BankAccount(
            accountHolderName,
            BankAccount.asBankAccountType(accountType),
            null,
            countryCode,
            currency,
            null,
            null,
            routingNumber
        ).copy(accountNumber = accountNumber)

        try {
            // A Stripe client is built on each tap with keyPublic; the catch only handles
            // exceptions thrown while starting the request, and asynchronous failures arrive in
            // onError.
            var stripe = Stripe(this, keyPublic)
            stripe.createBankAccountToken(bankAccount, null, object : ApiResultCallback<Token> {
                override fun onSuccess(token: Token) {
                    // The token id becomes the payment method id; the outcome is reported through
                    // the loading, error and isDonateSuccess streams observed in bindViewModel,
                    // not returned here.
                    mViewModel.donatePaymentMethods(
                        DonatePaymentRequest(
                            payment_method = "BANK_ACCOUNT",
                            payment_method_id = token.id,
                            save_payment_method = true
                        ), amount, fundraiser.id, isPublicInfor, ref_code_uuid
                    )
                }

                override fun onError(e: Exception) {
                    DialogUtil.showDialogError(this@DonateBankAccountActivity, e.localizedMessage.orEmpty())
                    lnNext.isEnabled = true
                }

            })
        } catch (e: Exception) {
            Log.d("", "Error Stripe Token Payment : ${e.message}")
            lnNext.isEnabled = true
        }

    }

    // Next is enabled only once every bank field is filled in
    fun validateAll() {
        // The routing number needs at least 9 characters, so with 8 digits entered Next stays at
        // alpha 0.3 and disabled even when the other fields are filled.
        if (edRoutingNumber.text.length >= 9
            && edAccountNumber.text.length > 0
            && edBankHolderName.text.length > 0
            && edType.text.length > 0
        ) {
            lnNext.alpha = 1f
            lnNext.isEnabled = true
        } else {
            lnNext.alpha = 0.3f
            lnNext.isEnabled = false
        }
    }

    private fun bindViewModel() {

        mViewModel.loading.observe(this, Observer { loading ->
            if (loading) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        // Each error stream shows a dialog and re-enables Next, undoing the disable done when Next
        // was tapped.
        mViewModel.error.observe(this, Observer {
            DialogUtil.showDialogError(this, it.message!!)
            lnNext.isEnabled = true
        })

        mViewModel.errorResId.observe(this, Observer {
            DialogUtil.showDialogError(this, getString(it))
            lnNext.isEnabled = true
        })
        mViewModel.errorResIdString.observe(this, Observer {
            DialogUtil.showDialogError(this, getStringResourceByName(this, it))
            lnNext.isEnabled = true
        })

        // The subscription is held in disposeBag together with the activity's other disposables.
        disposeBag.add(mViewModel.isDonateSuccess.subscribe { donationResponse ->
            fundraiser.statistic?.apply {
                // The last-donation time becomes the server's created_at, or the current time in
                // API format when that is missing; nothing changes when statistic is null.
                lastDonationAt = donationResponse.data?.created_at ?: Utils.apiStringFromDate(Date())
            }
            // Navigation happens only when the response carries data; otherwise this screen stays
            // open.
            donationResponse?.data?.let {
                DonateActivity.donationResponse = donationResponse
                // The cached point balance is overwritten with the donor's new total, and myPoints
                // must already be non-null here or this line throws.
                GlobalStorage.myPoints!!.available_point =
                    donationResponse.data.donor_total_point?.toDouble()

                var intent = Intent(
                    this,
                    DonationBankAccountSuccessActivity::class.java
                )
                startActivity(intent)
                // Finishing removes this form from the back stack once the success screen starts.
                finish()
            }
        })


    }
}
