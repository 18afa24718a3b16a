/*
 * Runs two repository calls, a notification-count fetch and a zip code submit, and pushes their
 * results to PublishSubjects. Failures go to the shared error LiveData, and each subscription is
 * added to disposeBag.
 */
package net.fenvidor.c4p.ui.activity.home

import android.util.Log

import androidx.lifecycle.MutableLiveData

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.ZipCodeRequest
import net.fenvidor.c4p.data.repository.Repository

class HomeViewModel : BaseViewModel() {

    /**
     * Resolved from Koin once, when the view model is built.
     */
    private val repository: Repository = getKoin().get()

    val message = MutableLiveData<String>()

    /**
     * Emits true when the response carried a profile and false otherwise; as a PublishSubject it
     * reaches only current subscribers.
     */
    val submitZipCodeSuccess = PublishSubject.create<Boolean>()
    val notificationsNumber = PublishSubject.create<Int>()

    fun refreshNotificationsNumber() {
        Log.i("NotificationsNumber", "Refreshing...")
        val subscription = repository.getNotificationsNumber()
            .subscribe({
                loading.value = false
                notificationsNumber.onNext(it.data)
            },
            {
                loading.value = false
                // Both handlers clear loading, so the indicator stops on success and on failure
                // alike.
                error.value = Error(it)
            }
            )
        disposeBag.add(subscription)
    }

    fun submitZipCode(zipCode: String) {
        loading.value = true
        //update current profile
        val subscription = repository.submitZipCode(ZipCodeRequest(zipCode))
            .subscribe({

                loading.value = false
                // A null profile leaves the stored profile unchanged.
                if (it.data != null) {
                    GlobalStorage.profile = it.data
                }

                submitZipCodeSuccess.onNext(it.data != null)

            }, {
                loading.value = false
                error.value = Error(it)
            })

        disposeBag.add(subscription)
    }
}
