/*
 * Lists the user's saved payment methods, shows the fee and total for the chosen one, and submits
 * a donation with it. The amount and fundraiser come from static fields on DonateActivity and
 * FundraiserDetailActivity, so those screens must have filled them first. onCreate builds the
 * views, attaches the view-model observers and Rx subscriptions, and only then requests the
 * payment list. Picking an item enables Next, and Next sends the donation. A successful response
 * opens a success screen chosen by status and closes this one.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Date
import kotlinx.android.synthetic.main.activity_donate_payment_methods.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.remote.model.response.DonatePayment
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ListenerPaymentAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.PaymentAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class DonatePaymentMethodsActivity: BaseActivity(), ListenerPaymentAdapter {
    companion object {
        /**
         * Another screen can set this flag so that this activity closes the next time it starts;
         * onStart resets it so it acts only once.
         */
        var needFinish: Boolean = false
    }
    private val mViewModel: DonateViewModel by viewModel()
    private var selectedPaymentMethod: DonatePayment? = null

    private lateinit var paymentsAdapter: PaymentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate_payment_methods)

        initViews()
        bindViewModel()
        mViewModel.getMyPayments()
    }

    override fun onStart() {
        super.onStart()
        if(needFinish){
            needFinish = false
            finish()
        }
    }

    private fun initViews() {
        // The adapter starts with no data; the list arrives through isGetPaymentsSuccess.
        paymentsAdapter = PaymentAdapter(null, this)

        val layoutManager = LinearLayoutManager(applicationContext)
        rvPayment.layoutManager = layoutManager
        rvPayment.itemAnimator = DefaultItemAnimator()
        rvPayment.adapter = paymentsAdapter
        tvTitle.text = FundraiserDetailActivity.fundraiser.name
        tvDonation.text = Utils.formatNumber(DonateActivity.amount)

        // Next stays disabled and dimmed until onClickItem records a selection.
        lnNext.isEnabled = false
        lnNext.alpha = 0.3f

        lnNext.setOnClickListener {
            pay()
        }
        ivBack.setOnClickListener {
            finish()
        }
        lnDiscard.setOnClickListener {
            finish()
        }
    }

    private fun pay() {
        // With no selection nothing is sent.
        selectedPaymentMethod?.let {
            val donationCardRequest = DonationCardRequest(amount = DonateActivity.amount, isPublicInfor = DonateActivity.isPublicInfor,
                fundraiserId = FundraiserDetailActivity.fundraiser.id, ref_code_uuid = DonateActivity.ref_code_uuid, paymentId = it.id)
            // Disabling Next blocks a second submit while the request runs; the error observers
            // and a response without data turn it back on.
            lnNext.isEnabled = false
            mViewModel.donation(donationCardRequest, selectedPaymentMethod?.payment_info)
        }
    }

    override fun onClickItem(donatePayment: DonatePayment) {

        selectedPaymentMethod = donatePayment
        // Only the exact type "CARD" uses card pricing; any other value gets bank pricing. The fee
        // shown is the computed total minus the amount, e.g. a total of 103 on an amount of 100
        // shows 3.
        if (donatePayment.type.equals("CARD")){
            tvTotalCharge.text =  Utils.formatNumber( Utils.calculateTotalByCard(DonateActivity.amount))
            tvFee.text = Utils.formatNumber( Utils.calculateTotalByCard(DonateActivity.amount) - DonateActivity.amount)
        } else {
            tvTotalCharge.text =  Utils.formatNumber( Utils.calculateTotalByBank(DonateActivity.amount))
            tvFee.text = Utils.formatNumber( Utils.calculateTotalByBank(DonateActivity.amount) - DonateActivity.amount)
        }
        lnNext.isEnabled = true
        lnNext.alpha = 1f
    }

    private fun bindViewModel() {
        mViewModel.apply {
            loading.observe(this@DonatePaymentMethodsActivity, Observer<Boolean> {
                when (it) {
                    true -> showLoading()
                    false -> hideLoading()
                }
            })
            error.observe(this@DonatePaymentMethodsActivity, Observer {
                // After a failure, Next comes back only if a method is still selected.
                lnNext.isEnabled = selectedPaymentMethod != null
                // Throws if the error carries no message.
                DialogUtil.showDialogError(this@DonatePaymentMethodsActivity, it.message!!)
            })
            errorResId.observe(this@DonatePaymentMethodsActivity, Observer {
                lnNext.isEnabled = selectedPaymentMethod != null
                DialogUtil.showDialogError(this@DonatePaymentMethodsActivity, getString(it))
            })
            errorResIdString.observe(this@DonatePaymentMethodsActivity, Observer {
                lnNext.isEnabled = selectedPaymentMethod != null
                DialogUtil.showDialogError(
                    this@DonatePaymentMethodsActivity,
                   this@DonatePaymentMethodsActivity.getStringResourceByName(it)
                )
            })

            disposeBag.apply {
                add(isGetPaymentsSuccess.subscribe {
                    paymentsAdapter.setData(it)
                    // Preselect the first payment method once the list has been laid out
                    Handler().postDelayed(Runnable {
                        val itemCount = paymentsAdapter.itemCount
                        // The 300 ms delay gives the list time to bind its rows. If the first view
                        // holder is not yet bound, nothing is selected. This fires only when there
                        // is more than one item.
                        if(itemCount > 1){
                            val viewHolder = rvPayment.findViewHolderForAdapterPosition(0)
                            viewHolder?.itemView?.performClick()
                        }
                    }, 300)
                })

                add(isDonateSuccess.subscribe {
                    // This runs before the data check, so the statistic is updated even for a
                    // response without data, falling back to the current time.
                    FundraiserDetailActivity.fundraiser.statistic?.lastDonationAt = it.data?.created_at ?: Utils.apiStringFromDate(Date())

                    it?.let {
                        if (it.data != null){
                            DonateActivity.donationResponse = it
                            // Throws if no points object is stored.
                            GlobalStorage.getMyPoints()!!.available_point = it.data!!.donor_total_point?.toDouble()

                            // Status "PENDING" leads to the bank-account success screen and any
                            // other status to the card one. finish() keeps Back from returning
                            // here.
                            if(it.data!!.status.equals("PENDING")){
                                val intent = Intent(this@DonatePaymentMethodsActivity, DonationBankAccountSuccessActivity::class.java)
                                startActivity(intent)
                            }else{
                                val intent = Intent(this@DonatePaymentMethodsActivity, DonationCardSuccessActivity::class.java)
                                startActivity(intent)
                            }
                            finish()
                        } else {
                            // Without data there is no navigation; Next is re-enabled so the user
                            // can retry.
                            lnNext.isEnabled = true
                        }
                    }
                })
            }
        }
    }

    override fun onClickItemNew() {

        // The dialog's cancel callback does nothing here; only a submit leads on.
        val dialog =
            AddNewPaymentMethodDialog(this)
        dialog.listener = object: AddNewPaymentMethodDialog.Listener {
            override fun onAddNewPaymentMethodDialogCancel() {
            }

            override fun onAddNewPaymentMethodDialogSubmit(isCard: Boolean) {
                addNewPaymentMethod(isCard);
            }

        }
        dialog.show()
    }

    private fun addNewPaymentMethod(isCard: Boolean) {
        // Card opens DonatePayCardActivity and bank opens DonateBankAccountActivity.
        if (isCard){
            startActivity(Intent(this, DonatePayCardActivity::class.java))
        } else{
            startActivity(Intent(this, DonateBankAccountActivity::class.java))
        }
    }

}
