/*
 * Sends single-field profile edits through the injected Repository and reports how they went to
 * observers. Each update method sets loading, subscribes to the repository call and adds the
 * subscription to disposeBag, and the response then goes to one of the private handlers. Name,
 * gender, birthday, zip code, country, city, state and billing address edits share onSuccess,
 * which stores the returned profile in GlobalStorage and signals isUpdateSuccess. Email and phone
 * edits get a BooleanResponse and signal their own subjects instead, and any error from a call
 * goes to onError. Results travel over PublishSubjects, so a screen must subscribe before starting
 * a call to see its outcome.
 */
package net.fenvidor.c4p.ui.activity.profile

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.BillingAddressRequest
import net.fenvidor.c4p.data.remote.model.request.BirthdayRequest
import net.fenvidor.c4p.data.remote.model.request.CityRequest
import net.fenvidor.c4p.data.remote.model.request.CountryRequest
import net.fenvidor.c4p.data.remote.model.request.EmailRequest
import net.fenvidor.c4p.data.remote.model.request.GenderRequest
import net.fenvidor.c4p.data.remote.model.request.NameRequest
import net.fenvidor.c4p.data.remote.model.request.PhoneRequest
import net.fenvidor.c4p.data.remote.model.request.StateRequest
import net.fenvidor.c4p.data.remote.model.request.ZipcodeUpdateRequest
import net.fenvidor.c4p.data.remote.model.response.BooleanResponse
import net.fenvidor.c4p.data.remote.model.response.ProfileResponse
import net.fenvidor.c4p.data.repository.Repository

class UpdateProfileViewModel : BaseViewModel() {
    /**
     * Resolved from Koin when the view model is constructed, so a Repository binding must be
     * registered before then.
     */
    private val repository : Repository = getKoin().get()
    /**
     * Emits true only after a ProfileResponse that carries data; a failure never emits false here
     * but goes to error or errorResIdString instead.
     */
    val isUpdateSuccess = PublishSubject.create<Boolean>()
    val isUpdateEmailSuccess = PublishSubject.create<Boolean>()
    val isUpdatePhoneSuccess = PublishSubject.create<Boolean>()

    val getListCountrySuccess = PublishSubject.create<Map<String, String>>()

    fun updateName(firstname: String, lastname: String){
        loading.value = true
        val nameObservable = repository.updateName(NameRequest(firstname, lastname))
        disposeBag.add(nameObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateEmail(email: String){
        loading.value = true
        val emailObservable = repository.updateEmail(EmailRequest(email))
        disposeBag.add(emailObservable.subscribe(this::onUpdateEmailSuccess, this::onError))
    }

    fun updatePhone(phone: String){
        loading.value = true
        val phoneObservable = repository.updatePhone(PhoneRequest(phone))
        disposeBag.add(phoneObservable.subscribe(this::onUpdatePhoneSuccess, this::onError))
    }

    fun updateGender(gender: String?){
        loading.value = true
        val phoneObservable = repository.updateGender(GenderRequest(gender))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateBirthDay(birthDay: String){
        loading.value = true
        // Sends only the first ten characters, so "1990-05-17T00:00:00" becomes "1990-05-17"; an
        // input shorter than ten characters throws before any request is made.
        val phoneObservable = repository.updateBirthDay(BirthdayRequest(birthDay.substring(0, 10)))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateZipCode(zipCode: String) {
        loading.value = true
        val phoneObservable = repository.updateZipcode(ZipcodeUpdateRequest(zipCode))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateCountry(country: String) {
        loading.value = true
        val phoneObservable = repository.updateCountry(CountryRequest(country))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateCity(city: String) {
        loading.value = true
        val phoneObservable = repository.updateCity(CityRequest(city))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateState(state: String) {
        loading.value = true
        val phoneObservable = repository.updateState(StateRequest(state))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    fun updateBillingAddress(billingAddress: String) {
        loading.value = true
        val phoneObservable = repository.updateBillingAddress(BillingAddressRequest(billingAddress))
        disposeBag.add(phoneObservable.subscribe(this::onSuccess, this::onError))
    }

    /**
     * Unlike the update methods it does not raise loading, though its success handler still clears
     * it.
     */
    fun getListCountry() {
        repository.getListCountry().subscribe(this::onGetListCountrySuccess, this::onError).let {
            disposeBag.add(it)
        }
    }

    private fun onError(e: Throwable) {
        loading.value = false
        // Wraps the throwable's localized message, which may be null, in a new Error for the
        // screen.
        error.value = Error(e.localizedMessage)
    }

    private fun onSuccess(response: ProfileResponse){
        loading.value = false

        // Present data wins: the profile is cached in GlobalStorage before observers are told, so
        // they can read the updated profile as soon as they receive true. Only when data is null
        // is the error object checked, and only its first message is shown.
        response.data?.let {
            GlobalStorage.setProfile(it)
            isUpdateSuccess.onNext(true)
        } ?: response.error?.let {
            it.messages?.let {
                errorResIdString.value = it[0]
            }
        }
    }

    private fun onUpdateEmailSuccess(response: BooleanResponse){
        loading.value = false

        // The boolean value itself is not inspected, so any non-null data counts as success.
        response.data?.let {
            isUpdateEmailSuccess.onNext(true)
        } ?: response.error?.let {
            it.messages?.let {
                errorResIdString.value = it[0]
            }
        }
    }

    private fun onUpdatePhoneSuccess(response: BooleanResponse){
        loading.value = false

        response.data?.let {
            isUpdatePhoneSuccess.onNext(true)
        } ?: response.error?.let {
            it.messages?.let {
                errorResIdString.value = it[0]
            }
        }
    }

    private fun onGetListCountrySuccess(data: Map<String, String>) {
        loading.value = false
        getListCountrySuccess.onNext(data)
    }
}
