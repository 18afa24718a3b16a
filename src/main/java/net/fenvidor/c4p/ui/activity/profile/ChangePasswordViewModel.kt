/*
 * Sends the current and new password to the repository while the base loading value is true. The
 * result becomes either a success event or an error, shown as a string resource or a message. Each
 * subscription goes into disposeBag.
 */
package net.fenvidor.c4p.ui.activity.profile

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.ChangePasswordResponse
import net.fenvidor.c4p.data.repository.Repository

class ChangePasswordViewModel : BaseViewModel() {

    private val repository = getKoin().get<Repository>()

    /**
     * A PublishSubject only delivers to observers subscribed when true is emitted, so the screen
     * must subscribe first.
     */
    val changePassSuccess = PublishSubject.create<Boolean>()

    fun changePassword(password: String, newPassword: String) {
        loading.value = true
        repository.changePassword(password, newPassword)
            .subscribe({ onSuccess(it) }, { onError(it) })
            .also { disposeBag.add(it) }
    }

    private fun onSuccess(res: ChangePasswordResponse) {
        loading.value = false
        // Checks run in order: a non-null data field means success even if an error is also
        // present. Error messages map to the wrong-password string, and anything else maps to the
        // generic error.
        when {
            res.data != null -> {
                changePassSuccess.onNext(true)
            }
            res.error?.messages != null -> {
                errorResId.value = R.string.default_error_wrong_password
            }
            else -> {
                errorResId.value = R.string.default_error
            }
        }
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        // Failures of the request itself carry the throwable's message, which can be null.
        error.value = Error(throwable.localizedMessage)
    }
}
