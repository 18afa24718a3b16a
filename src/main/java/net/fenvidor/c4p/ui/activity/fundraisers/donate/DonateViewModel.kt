/*
 * Runs the donation flow. donatePaymentMethods saves the amount, fundraiser, public-info flag,
 * referral code and payment type, then registers the payment method. Its success handler passes
 * the returned id to donation, which submits the donation itself. Side requests load saved
 * payments, Stripe keys and the earn-point setting, or check a referral code, and each emits its
 * result on its own PublishSubject. Every request sets loading to true and adds its subscription
 * to disposeBag. HTTP failures become a server message or a default error string.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import com.google.gson.Gson

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.remote.model.response.DonateCardResponse
import net.fenvidor.c4p.data.remote.model.response.DonatePaymentResponse
import net.fenvidor.c4p.data.remote.model.response.ErrorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.KeysStripeResponse
import net.fenvidor.c4p.data.remote.model.response.PaymentInfo
import net.fenvidor.c4p.data.remote.model.response.PaymentsResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.repository.Repository

import retrofit2.HttpException

class DonateViewModel : BaseViewModel() {
    private val repository: Repository = getKoin().get()

    /**
     * A PublishSubject only emits to observers already subscribed, so the screen must subscribe
     * before it calls the matching request or the result is lost.
     */
    val isDonateSuccess: PublishSubject<DonateCardResponse> = PublishSubject.create()
    val isGetPaymentsSuccess: PublishSubject<PaymentsResponse> = PublishSubject.create()
    val isGetKeysStripeSuccess: PublishSubject<KeysStripeResponse> = PublishSubject.create()
    val isGetEarnPointSuccess: PublishSubject<Setting> = PublishSubject.create()
    val checkRefCodeSuccess: PublishSubject<FundraiserParticipantsResponse> = PublishSubject.create()

    /**
     * These fields hold the values from the latest donatePaymentMethods call, and onSuccess reads
     * them back to build the second request.
     */
    var amount = 0L
    var fundraiser_id = ""
    var isPublicInfor = false
    var ref_code = ""
    /**
     * This stays null until donatePaymentMethods runs, so a donation call made before then counts
     * as not "CARD" and keeps the payment info.
     */
    var type: String? = null

    fun getMyPayments() {
        loading.value = true
        disposeBag.add(
            repository.getPayments().subscribe(
                this::onPaymentsSuccess,
                this::onError
            )
        )
    }

    fun getKeysStripe() {
        loading.value = true
        disposeBag.add(
            repository.getStripeKeys().subscribe(
                this::onKeysSuccess,
                this::onError
            )
        )
    }

    fun getEarnPointDonate() {
        loading.value = true
        disposeBag.add(
            repository.getSettings(false).subscribe(
                this::onEarnPointSuccess,
                this::onError
            )
        )
    }

    fun checkRefCode(fundraiserId: String, code: String) {
        loading.value = true
        disposeBag.add(
            repository.checkRefCode(fundraiserId, code).subscribe(
                this::onCheckRefCodeSuccess,
                this::onError
            )
        )
    }

    fun donatePaymentMethods(
        donatePaymentRequest: DonatePaymentRequest,
        _amount: Long,
        _fundraiser_id: String,
        _isPublicInfor: Boolean,
        _ref_code: String
    ) {
        loading.value = true
        // The values are saved before the request because onSuccess only receives the server
        // response and needs them to build the DonationCardRequest.
        amount = _amount
        fundraiser_id = _fundraiser_id
        isPublicInfor = _isPublicInfor
        ref_code = _ref_code
        type = donatePaymentRequest.type
        disposeBag.add(
            repository.donatePaymentMethod(donatePaymentRequest).subscribe(
                this::onSuccess,
                this::onError
            )
        )
    }

    /**
     * onSuccess calls this with the id of the new payment method. The success activity's
     * paymentInfo is set before the request is sent, so it changes even if the donation then
     * fails.
     */
    fun donation(donateCardRequest: DonationCardRequest, paymentInfo: PaymentInfo?) {
        loading.value = true
        // Payment info is only shown on the success screen for non-card payments
        if (type != "CARD") {
            DonationBankAccountSuccessActivity.paymentInfo = paymentInfo
        } else {
            DonationBankAccountSuccessActivity.paymentInfo = null
        }

        disposeBag.add(
            repository.donationCard(donateCardRequest).subscribe(
                this::onSuccessDonation,
                this::onError
            )
        )
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        if (throwable is HttpException) {
            // The message is chosen in this order: error.messages, then top-level messages, then
            // message, then the fundraiser field error. For example, a body holding only message
            // "x" yields "x". A missing or unparsable body gives null, which falls back to
            // R.string.default_error.
            val msg = try {
                val gson = Gson()
                val errorBody =
                    gson.fromJson(
                        (throwable.response()?.errorBody())?.string(),
                        ErrorsResponse::class.java
                    )
                errorBody?.error?.messages?.firstOrNull() ?: errorBody?.messages?.firstOrNull()
                ?: errorBody?.message
                ?: errorBody?.error?.field_errors?.fundraiser?.messages?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            if (msg != null)
                errorResIdString.value = msg
            else
                errorResId.value = R.string.default_error
        } else {
            // Failures that are not HTTP errors, such as network errors, report the throwable's
            // localized message.
            error.value = Error(throwable.localizedMessage)
        }
    }

    private fun onSuccess(response: DonatePaymentResponse) {
        loading.value = false
        // When data is present, the flow moves straight to the donation step using the stored
        // fields and the id the server returned.
        if (response.data != null) {
            donation(
                DonationCardRequest(
                    amount,
                    isPublicInfor,
                    fundraiser_id,
                    ref_code,
                    response.data.id
                ),
                response.data.payment_info
            )
        } else {
            // If messages is null or empty, nothing is reported, and the only visible change is
            // that loading goes to false.
            response.error?.messages?.let {
                if (it.isNotEmpty())
                    error.value = Error(it[0])
            }
        }
    }

    private fun onSuccessDonation(response: DonateCardResponse) {
        loading.value = false
        if (response.data != null) {
            isDonateSuccess.onNext(response)
        } else {
            // Top-level messages take priority. The participant field error is used only when they
            // are missing or empty, and it is sent as a plain string.
            val messages = response.error?.messages
            if (messages != null && messages.isNotEmpty()) {
                error.value = Error(messages[0])
            } else {
                response.error?.field_errors?.participant?.let {
                    if (it.messages?.isNotEmpty() == true)
                        errorResIdString.value = (it.messages[0])
                }
            }
        }
    }

    private fun onPaymentsSuccess(response: PaymentsResponse) {
        loading.value = false
        isGetPaymentsSuccess.onNext(response)
    }

    private fun onKeysSuccess(response: KeysStripeResponse?) {
        // A null response emits nothing and leaves loading set to true.
        if (response != null) {
            loading.value = false
            isGetKeysStripeSuccess.onNext(response)
        }

    }

    private fun onEarnPointSuccess(response: List<Setting>) {
        loading.value = false
        // first throws NoSuchElementException when no setting is named DONATE_EARN_POINT.
        isGetEarnPointSuccess.onNext(response.first { it.name == "DONATE_EARN_POINT" })
    }

    private fun onCheckRefCodeSuccess(response: FundraiserParticipantsResponse) {
        loading.value = false
        checkRefCodeSuccess.onNext(response)
    }

}
