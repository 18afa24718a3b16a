/*
 * Collects card details for a donation, keeps the Next button enabled only while the fields pass
 * simple length checks, turns the card into a Stripe token and hands that token to the view model
 * to submit the payment. The amount, publishable key, fundraiser and referral data are read from
 * static members of DonateActivity and FundraiserDetailActivity, so those must be set before this
 * screen opens. onCreate binds the view-model observers, and onStart attaches the field and button
 * listeners. A Next click parses the expiry, onAddCard validates locally and requests the token,
 * and its success calls donatePaymentMethods. The isDonateSuccess subscription then stores the
 * response and opens the success screen.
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
import com.stripe.android.CardUtils
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import java.util.Date

import kotlinx.android.synthetic.main.activity_donate_card.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class DonatePayCardActivity : BaseActivity() {
    private val mViewModel: DonateViewModel by viewModel()
    /**
     * Kept so onStart can remove the previous expiry watcher before adding a new one, because
     * onStart runs each time the activity becomes visible.
     */
    private var expirationWatcher: TextWatcher? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate_card)
        // Runs before any listener exists, so the Next button starts faded and disabled while the
        // fields are empty.
        validateAll()
        bindViewModel()
        initData()
    }


    fun initData() {
        tvTitle.text = FundraiserDetailActivity.fundraiser.name
        tvDonation.text = Utils.formatNumber(DonateActivity.amount)
        tvTotalCharge.text = Utils.formatNumber(Utils.calculateTotalByCard(DonateActivity.amount))
        // The fee shown is the card total minus the donation, so it depends entirely on
        // calculateTotalByCard.
        tvFee.text = Utils.formatNumber(Utils.calculateTotalByCard(DonateActivity.amount) - DonateActivity.amount)
    }

    override fun onStart() {
        super.onStart()

        ivBack.setOnClickListener {
            DialogUtil.showDialogDiscardDonation(this@DonatePayCardActivity, View.OnClickListener {
                DialogUtil.dismiss()
                back()
            })
        }
        lnDiscard.setOnClickListener {
            DialogUtil.showDialogDiscardDonation(this@DonatePayCardActivity, View.OnClickListener {
               DialogUtil.dismiss()
                back()
            })
        }

        // Without this removal, every return to onStart would add another expiry watcher and a
        // second "/" could be appended.
        expirationWatcher?.let { edExpiration.removeTextChangedListener(it) }
        val watcher = object : TextWatcher{
            // true while characters are being removed, so the "/" is not re-added
            var isClear: Boolean=false
            override fun afterTextChanged(s: Editable) {
                // After typing "1" and "2" the text is "12", which becomes "12/". The setText call
                // re-enters this watcher with length 3, so it does not loop.
                if ( s.length ==2 && !isClear){
                    // setText replaces the whole text and moves the cursor, so the next line puts
                    // the cursor back at the end.
                    edExpiration.setText("${edExpiration.text}/")
                    edExpiration.setSelection(edExpiration.text.length)
                }
            }
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                // The replaced count is larger than the inserted count only when deleting.
                // Removing "/" from "12/" sets isClear, so the slash is not added back at length
                // 2.
                this.isClear = p2>p3
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                validateAll()
            }
        }
        expirationWatcher = watcher
        edExpiration.addTextChangedListener(watcher)
        edCardNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
                validateAll()
            }
        })

        // When focus leaves a number of 14 or more characters, the field is swapped for a grouped
        // read-only view. The threshold also keeps formatNumberCard above its 12-character
        // minimum.
        edCardNumber.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if(!hasFocus){
                if(edCardNumber.text.length>=14){
                    edCardNumber.visibility=View.INVISIBLE
                    tvCardNumber.visibility=View.VISIBLE
                    tvCardNumber.text = formatNumberCard(edCardNumber.text.toString())
                }
            }
        }

        // Tapping the grouped text brings back the editable field with the cursor at the end.
        tvCardNumber.setOnClickListener {
            edCardNumber.visibility=View.VISIBLE
            tvCardNumber.visibility=View.GONE
            edCardNumber.requestFocus()
            edCardNumber.setSelection(edCardNumber.text.length)
        }

        edCardHolderName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
                validateAll()
            }
        })
        edCVV.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
                validateAll()
            }
        })
        lnNext.setOnClickListener {
            // Disabled at once to block double submits. Each failure in onAddCard and each
            // view-model error observer enables it again.
            lnNext.isEnabled = false
            val cardNumber = edCardNumber.text.toString()
            // For "12/25" the month is 12 and the year is 25. validateAll has already required two
            // non-empty parts around "/".
            val cardExpMonth = edExpiration.text.split("/")[0].toInt()
            val cardExpYear = edExpiration.text.split("/")[1].toInt()
            val cardCVC = edCVV.text.toString()
            onAddCard(cardNumber, cardExpMonth, cardExpYear, cardCVC)
        }
    }

    fun onAddCard(
        cardNumber: String,
        cardExpMonth: Int,
        cardExpYear: Int,
        cardCVC: String
    ) {
        //Get data creditCard
        val cardBase = Card.create(cardNumber, cardExpMonth, cardExpYear, cardCVC)
        //Validate card number
        val type = CardUtils.getPossibleCardType(cardBase.number)
        // The first check rejects numbers whose prefix matches no known card brand, before the
        // expiry and CVC checks.
        if (type == "Unknown") {
            val mess = getString(R.string.your_card_is_invalid)
            this.showSimpleAlert(mess)
            lnNext.isEnabled = true

            return
        }
        //Validate expire date
        if (!cardBase.validateExpiryDate()) {
            val mess = getString(R.string.your_card_is_expired)
            this.showSimpleAlert(mess)
            lnNext.isEnabled = true

            return
        }
        //Validate cvv
        if (!cardBase.validateCVC()) {
            val mess = getString(R.string.your_card__cvv_is_invalid)
            this.showSimpleAlert(mess)
            lnNext.isEnabled = true

            return
        }
        // The catch handles exceptions thrown while starting the request, and failures reported
        // later arrive in onError.
        try {
            //Get token
            Stripe(this, DonateActivity.keyPublic).createCardToken(
                cardBase,
                null,
                object : ApiResultCallback<Token> {
                    override fun onError(e: Exception) {
                        Log.d("", "Error Stripe Token Payment :" + e.message)
                            // Stripe's default invalid-number message is replaced with the app's
                            // own wording, and any other message is shown as Stripe gives it.
                            if (e.localizedMessage== getString(R.string.stripe_default_invalid_card_number)){
                                this@DonatePayCardActivity.showSimpleAlert(getString(R.string.your_card_number_is_invalid))
                            }
                        else
                                this@DonatePayCardActivity.showSimpleAlert(e.localizedMessage)
                        lnNext.isEnabled = true
                    }

                    override fun onSuccess(result: Token) {
                        // Success does not re-enable Next. The button stays disabled until the
                        // view model reports success or an error.
                        mViewModel.donatePaymentMethods(
                            DonatePaymentRequest(
                                "CARD",
                                result.id,
                                true
                            ), DonateActivity.amount,
                            FundraiserDetailActivity.fundraiser.id,
                            DonateActivity.isPublicInfor,
                            DonateActivity.ref_code_uuid
                        )
                    }
                })
        } catch (ex: Exception) {
            this@DonatePayCardActivity.showSimpleAlert(ex.localizedMessage)
            lnNext.isEnabled = true

        }

    }

    fun validateAll() {
        // Next is enabled only when the card number has at least 14 characters, the expiry splits
        // into exactly two non-empty parts, the name is not empty and the CVV has exactly 3
        // characters. "12/" splits into "12" and an empty part, so it fails.
        if (edCardNumber.text.length >= 14 &&
            edExpiration.text.split("/").let { it.size == 2 && it.all { part -> part.isNotEmpty() } } &&
            edCardHolderName.text.isNotEmpty() &&
            edCVV.text.length == 3
        ) {
            lnNext.alpha = 1F
            lnNext.isEnabled = true
        } else {
            lnNext.alpha = 0.3F
            lnNext.isEnabled = false
        }
    }

    /**
     * The input needs at least 12 characters, or substring throws. "4242424242424242" becomes
     * "4242 4242 4242 4242", and the 15-character "378282246310005" becomes "3782 8224 6310 005".
     */
    fun formatNumberCard(str: String): String {
        val first = str.substring(0, 4)
        val second = str.substring(4, 8)
        val thirdly = str.substring(8, 12)
        val fourthly = str.substring(12)
        return "$first $second $thirdly $fourthly"
    }

    private fun bindViewModel() {
        // Shows or hides the shared progress indicator from BaseActivity while the payment request
        // runs.
        mViewModel.loading.observe(this, Observer { loading ->
            if (loading) showLoading() else hideLoading()
        })

        mViewModel.error.observe(this, Observer {
            // Errors can arrive on three channels: as an exception message, a string resource id
            // or a resource name. Each one shows a dialog and enables Next again.
            DialogUtil.showDialogError(this, it.message!!)
            lnNext.isEnabled = true

        })

        mViewModel.errorResId.observe(this, Observer { id ->
            DialogUtil.showDialogError(this, getString(id))
            lnNext.isEnabled = true

        })
        mViewModel.errorResIdString.observe(this, Observer {
            DialogUtil.showDialogError(this, getStringResourceByName(it))
            lnNext.isEnabled = true

        })
        // Adding the subscription to disposeBag ties its lifetime to the bag inherited from
        // BaseActivity.
        disposeBag.add(mViewModel.isDonateSuccess.subscribe {
            // The last-donation time is set before the null check, and it falls back to the
            // current time when the response has no created_at.
            FundraiserDetailActivity.fundraiser.statistic?.lastDonationAt =
                it.data?.created_at ?: Utils.apiStringFromDate(Date())
            if (it != null && it.data != null) {
                DonateActivity.donationResponse = it
                // GlobalStorage.myPoints must already be loaded, or the !! throws.
                GlobalStorage.myPoints!!.available_point =
                    it.data!!.donor_total_point?.toDouble()
                val intent = Intent(this, DonationCardSuccessActivity::class.java)
                startActivity(intent)
                // Finishing this activity means Back from the success screen does not return to
                // the card form.
                finish()

            }
            lnNext.isEnabled = true
        })
    }
}
