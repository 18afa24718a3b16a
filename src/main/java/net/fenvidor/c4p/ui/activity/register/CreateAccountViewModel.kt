/*
 * Handles account registration and its follow-up steps: it checks an optional referral code,
 * creates the account, verifies OTPs for sign-up and for old and new phone numbers, resends OTPs
 * or emails, and loads profile and points. Each public method starts a repository stream, adds the
 * subscription to disposeBag and sends the result to a private handler; the overloaded onSuccess
 * handlers are picked by the stream's result type. Handlers store tokens and user details in
 * UserPrefs or GlobalStorage and report outcomes through subjects, LiveData or the inherited error
 * fields. PublishSubject emits only to subscribers already attached, so a screen must subscribe
 * before it triggers a call.
 */
package net.fenvidor.c4p.ui.activity.register

import androidx.lifecycle.MutableLiveData

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.CreateAccountOTPRequest
import net.fenvidor.c4p.data.remote.model.request.ResendEmailRequest
import net.fenvidor.c4p.data.remote.model.request.ResendPhoneRequest
import net.fenvidor.c4p.data.remote.model.request.UpdatePhoneOTPRequest
import net.fenvidor.c4p.data.remote.model.response.CreateAccountResponse
import net.fenvidor.c4p.data.remote.model.response.VerifyOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountResendEmailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountResendOTPResponse
import net.fenvidor.c4p.data.repository.Repository

class CreateAccountViewModel : BaseViewModel() {

    /**
     * Resolved from Koin when the view model is constructed.
     */
    private val repository: Repository = getKoin().get<Repository>()

    /**
     * Emits false when the returned username does not parse as a Long and true when it does.
     */
    val createAccountSuccess = PublishSubject.create<Boolean>()
    val isVerifySuccess = PublishSubject.create<Boolean>()
    val isGetProfileSuccess = PublishSubject.create<Boolean>()
    /**
     * Unlike the subjects, LiveData keeps its last value for an observer that attaches later.
     */
    val isGetPointsSuccess = MutableLiveData<Boolean>()
    val isResendOTPSuccess = PublishSubject.create<Boolean>()
    val isResendEmailSuccess = PublishSubject.create<Boolean>()

    fun register(
        firstName: String,
        lastName: String,
        email: String?,
        phoneNumber: String?,
        password: String,
        refCode: String?
    ) {
        // Account creation runs only inside the checkCode callback, so when a referral code is
        // given it waits for the server check; a rejected or failed check shows
        // user_reference_is_invalid instead.
        checkCode(refCode) { isValidCode ->
            if (isValidCode) {
                loading.value = true
                repository.createAccount(firstName, lastName, email, phoneNumber, password, refCode)
                    .subscribe(this::onSuccess, this::onError)
                    .also {
                        disposeBag.add(it)
                    }

            } else {
                errorResId.value = R.string.user_reference_is_invalid
            }
        }
    }

    /**
     * Only null skips the server check; any other string, including an empty one, is sent to
     * checkUserCode.
     */
    private fun checkCode(refCode: String?, callback: (isSuccess: Boolean) -> Unit) {
        // no reference code means there is nothing to validate
        if (refCode == null) {
            callback(true);
            return
        }
        loading.value = true
        repository.checkUserCode(refCode)
            .subscribe({
                // A code counts as valid when the response carries data; a stream error is treated
                // the same as an invalid code.
                callback(it.data != null)
                loading.value = false
            }, {
                callback(false)
                loading.value = false
            })
            .also {
                disposeBag.add(it)
            }
    }

    fun verifyOTP(otp: String) {
        loading.value = true
        // this::onSuccess resolves to the overload whose parameter matches the repository's result
        // type.
        repository.createAccountVerifyOTP(CreateAccountOTPRequest(otp))
            .subscribe(this::onSuccess, this::onErrorVerify).also {
                disposeBag.add(it)
            }
    }

    fun verifyOTPOldPhone(otp: String) {
        loading.value = true
        repository.verifyOTPOldPhone(UpdatePhoneOTPRequest(otp))
            .subscribe(this::onSuccessVerifyOldPhone, this::onErrorVerify).also {
                disposeBag.add(it)
            }
    }

    fun verifyOTPNewPhone(otp: String) {
        loading.value = true
        repository.verifyOTPNewPhone(UpdatePhoneOTPRequest(otp))
            .subscribe(this::onSuccessVerifyNewPhone, this::onErrorVerify).also {
                disposeBag.add(it)
            }
    }

    fun resendOTP(key: String) {
        loading.value = true
        repository.createAccountResendOTP(ResendPhoneRequest(key))
            .subscribe(this::onSuccess, this::onErrorResend).also { disposeBag.add(it) }
    }

    fun resendEmail(key: String) {
        // Unlike resendOTP this does not show loading, though its handler still clears it.
        repository.createAccountResendEmail(ResendEmailRequest(key))
            .subscribe(this::onSuccess, this::onErrorResend).also { disposeBag.add(it) }
    }

    fun getProfile() {
        loading.value = true
        repository.getProfile().subscribe(this::onGetProfileSuccess, this::onError)
            .also { disposeBag.add(it) }
    }

    fun getMyPoints() {
        // Neither handler here sets loading to true, and the success handler leaves loading
        // untouched.
        repository.getMyPoints().subscribe(this::onMyPointSuccess, this::onMyPointsError)
            .also { disposeBag.add(it) }
    }

    private fun onGetProfileSuccess(isSuccess: Boolean) {
        loading.value = false
        // The returned Boolean is ignored; any success emission reports true.
        isGetProfileSuccess.onNext(true)
    }

    private fun onSuccess(res: CreateAccountResponse) {
        loading.value = false
        val defaultErrorResId = R.string.default_error
        // Tokens and profile are saved before the username is inspected, so they are stored even
        // when the username turns out null.
        if (res.error == null && res.user != null) {
            GlobalStorage.profile = res.data
            UserPrefs.saveCreatedUserName(res.user.username)
            UserPrefs.saveAccessToken(res.token)
            UserPrefs.saveRefreshToken(res.refresh_token)
            // For example "abc" fails toLong, so false is emitted; "0812345" parses, so true is
            // emitted.
            if (res.user.username != null && !isNumeric(res.user.username)) {
                UserPrefs.saveLastLoggedEmail(res.user.username)
                createAccountSuccess.onNext(false)
            } else if (res.user.username != null && isNumeric(res.user.username)) {
                UserPrefs.saveLastLoggedEmail(res.user.username)
                createAccountSuccess.onNext(true)
            } else {
                errorResId.value = defaultErrorResId
            }
        } else if (res.error != null) {
            // The email field error is checked before the phone one, so when both are present only
            // the email message is shown.
            if (res.error.field_errors?.email?.messages != null) {
                errorResId.value = R.string.existed_email_error
            } else if (res.error.field_errors?.phoneNumber?.messages != null) {
                errorResId.value = R.string.existed_phone_error
            } else {
                errorResId.value = defaultErrorResId
            }
        }
    }

    internal fun onError(throwable: Throwable) {
        loading.value = false
        // The throwable's localized message is wrapped in an Error and exposed through the
        // inherited error field.
        error.value = Error(throwable.localizedMessage)
    }

    private fun onErrorVerify(e: Throwable) {
        loading.value = false
        // Every failure of the verify streams, whatever its cause, is shown as an incorrect OTP.
        errorResId.value = R.string.forgot_password_OTP_incorrect
    }

    private fun onErrorResend(throwable: Throwable) {
        // Resend failures clear loading but report no message.
        loading.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposeBag disposes every subscription still in flight when the view model is
        // destroyed.
        disposeBag.clear()
    }

    private fun onSuccessVerifyOldPhone(response: VerifyOTPResponse) {
        loading.value = false
        if (response.data != null) {
            isVerifySuccess.onNext(true)
        } else if (response.error != null && response.error.messages != null) {
            // Only the first server message is shown.
            errorResIdString.value = response.error.messages[0]
        }
    }

    private fun onSuccessVerifyNewPhone(response: CreateAccountOTPResponse) {
        loading.value = false
        // The new-phone step needs a non-empty token, and it stores the refresh token together
        // with the access token.
        if (response.token != null && response.token.isNotEmpty()) {
            UserPrefs.saveAccessToken(response.token)
            UserPrefs.saveRefreshToken(response.refresh_token)
            isVerifySuccess.onNext(true)
        } else if (response.error != null && response.error.messages != null) {
            errorResIdString.value = response.error.messages[0]
        }
    }

    private fun onSuccess(response: CreateAccountOTPResponse) {
        loading.value = false
        // A non-null token is enough here, and unlike the new-phone handler no token is stored.
        if (response.token != null) {
            isVerifySuccess.onNext(true)
        } else if (response.error != null && response.error.messages != null) {
            errorResIdString.value = response.error.messages[0]
        }
    }

    private fun onSuccess(res: CreateAccountResendOTPResponse) {
        loading.value = false
        if (res.error != null) {
            if (res.error.messages != null) {
                errorResIdString.value = res.error.messages[0]
            }
        } else {
            // When error and data are both null, data!! throws a NullPointerException.
            isResendOTPSuccess.onNext(res.data!!)
        }
    }

    private fun onSuccess(res: CreateAccountResendEmailResponse) {
        loading.value = false
        if (res.error != null) {
            if (res.error.messages != null) {
                errorResIdString.value = res.error.messages[0]
            }
        } else {
            isResendEmailSuccess.onNext(res.data!!)
        }
    }

    private fun onMyPointSuccess(aBoolean: Boolean) {
        isGetPointsSuccess.value = aBoolean
    }

    private fun onMyPointsError(e: Throwable) {
        loading.value = false
        error.value = Error(e.localizedMessage)
    }

    fun isNumeric(str: String): Boolean {
        return try {
            str.toLong()
            true
        } catch (e: Exception) {
            false
        }
    }
}
