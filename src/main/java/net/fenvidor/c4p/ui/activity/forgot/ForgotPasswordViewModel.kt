/*
 * Runs the forgot-password flow by email or phone. Each public method builds a request, calls the
 * repository, subscribes, and adds the subscription to disposeBag. Results reach overloaded
 * handlers picked by response type. A non-null data field emits true on isForgotSuccess (first
 * request and OTP check) or on isResendSuccess (resends). Otherwise the first server message goes
 * to errorResIdString. Any thrown error shows R.string.default_error.
 */
package net.fenvidor.c4p.ui.activity.forgot

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordEmailRequest
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordOTPRequest
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordPhoneRequest
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordEmailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordPhoneResponse
import net.fenvidor.c4p.data.repository.Repository

class ForgotPasswordViewModel : BaseViewModel(){
    /**
     * The repository is fetched from Koin when the view model is built, so a missing binding fails
     * at construction.
     */
    private val repository: Repository = getKoin().get()
    /**
     * A PublishSubject delivers only to current observers, so a success emitted before the screen
     * subscribes is lost.
     */
    val isForgotSuccess = PublishSubject.create<Boolean>()!!
    val isResendSuccess = PublishSubject.create<Boolean>()!!

    fun forgotPasswordWithEmail(email: String){
        loading.value = true
        val observable= repository.forgotPasswordWithEmail(ForgotPasswordEmailRequest(email))
        disposeBag.add(observable.subscribe(::onSuccess, ::onError))
    }

    fun forgotPasswordWithPhone(phone: String){
        loading.value = true
        val observable= repository.forgotPasswordWithPhone(ForgotPasswordPhoneRequest(phone))
        disposeBag.add(observable.subscribe(::onSuccess, ::onError))
    }

    /**
     * Sends the same phone request as the first attempt but routes the result to onSuccessOTP. It
     * never sets loading to true, though its handler still sets it to false.
     */
    fun forgotPasswordResendOTPPhone(phone: String){
        val observable= repository.forgotPasswordWithPhone(ForgotPasswordPhoneRequest(phone))
        disposeBag.add(observable.subscribe(::onSuccessOTP, ::onError))
    }

    fun forgotPasswordResendEmail(email: String){
        val observable= repository.forgotPasswordWithEmail(ForgotPasswordEmailRequest(email))
        disposeBag.add(observable.subscribe(::onSuccessEmail, ::onError))

    }

    fun forgotPasswordVerifyOTP(otp: String, phone: String){
        loading.value = true
        val observable= repository.forgotPasswordVerifyOTP(ForgotPasswordOTPRequest(otp, phone))
        disposeBag.add(observable.subscribe(::onSuccess, ::onError))
    }

    /**
     * The throwable is ignored, so every failure shows the same default message.
     */
    private fun onError(e: Throwable){
        loading.value = false
        errorResId.value = R.string.default_error
    }

    /**
     * Kotlin resolves each ::onSuccess reference by the observable's element type, and email
     * responses land here.
     */
    private fun onSuccess(response: ForgotPasswordEmailResponse){
        loading.value = false
        // If data is null and either error or messages is null, only loading is cleared. For
        // example, messages ["A","B"] shows "A".
        if (response.data != null){
            isForgotSuccess.onNext(true)
        } else {
            if (response.error != null){
                if (response.error!!.messages != null)
                    errorResIdString.value = response.error!!.messages!![0]
            }
        }
    }

    private fun onSuccess(response: ForgotPasswordPhoneResponse){
        loading.value = false
        if (response.data != null){
            isForgotSuccess.onNext(true)
        } else {
            // This is the only handler that also requires error_code before it shows a message.
            if (response.error_code != null && response.error != null){
                if (response.error!!.messages != null)
                errorResIdString.value = response.error!!.messages!![0]
            }
        }
    }

    private fun onSuccessOTP(response: ForgotPasswordPhoneResponse){
        loading.value = false
        if (response.data != null){
            isResendSuccess.onNext(true)
        } else {
            if (response.error != null){
                if (response.error!!.messages != null)
                    errorResIdString.value = response.error!!.messages!![0]
            }
        }
    }

    private fun onSuccessEmail(response: ForgotPasswordEmailResponse){
        loading.value = false
        if (response.data != null){
            isResendSuccess.onNext(true)
        } else {
            if (response.error != null){
                if (response.error!!.messages != null)
                    errorResIdString.value = response.error!!.messages!![0]
            }
        }
    }

    /**
     * Stores the token in a class-level field of ForgotPassword_NumberPhoneOTPActivity before
     * emitting, so observers reacting to isForgotSuccess already find it set.
     */
    private fun onSuccess(response: ForgotPasswordOTPResponse){
        loading.value = false
        if (response.data != null){
            ForgotPassword_NumberPhoneOTPActivity.tokenResetPass = response.data!!
            isForgotSuccess.onNext(true)
        } else {
            if (response.error != null){
                if (response.error!!.messages != null)
                errorResIdString.value = response.error!!.messages!![0]
            }
        }
    }

}
