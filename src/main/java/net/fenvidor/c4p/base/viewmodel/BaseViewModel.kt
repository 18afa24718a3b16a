/*
 * Holds the LiveData that each screen observes and the subscriptions a view model starts.
 * observeOnce adds every subscription to disposeBag, and onCleared disposes them, so nothing keeps
 * running after the view model is gone.
 */
package net.fenvidor.c4p.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import org.koin.core.KoinComponent

/**
 * Screens observe loading and the three error channels; subscriptions go into disposeBag, which is
 * cleared with the view model. The fields are JvmFields so the getter forms below can stand beside
 * them.
 */
open class BaseViewModel : ViewModel(), KoinComponent {

    @JvmField val loading = MutableLiveData<Boolean>()
    @JvmField val error = MutableLiveData<Error>()
    @JvmField val errorResId = MutableLiveData<Int>()
    /** The name of a string resource, or a server message key. */
    @JvmField val errorResIdString = MutableLiveData<String>()
    @JvmField val disposeBag = CompositeDisposable()

    fun getLoading() = loading
    fun getError() = error
    fun getErrorResId() = errorResId
    fun getErrorResIdString() = errorResIdString
    fun getDisposeBag() = disposeBag

    /**
     * Subscribes until the view model is cleared. Without onError, a failure goes to error.
     */
    fun <T> observeOnce(observable: Observable<T>, onNext: (T) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        disposeBag.add(observable.subscribe({ onNext(it) }, {
            // postValue is used so that a failure delivered off the main thread still reaches the
            // observers. A throwable with no message gives an Error whose message is null.
            if (onError != null) onError(it) else error.postValue(Error(it.localizedMessage))
        }))
    }

    /**
     * Lets a subclass write source.observeOnce { } with failures going to error.
     */
    fun <T> Observable<T>.observeOnce(onNext: (T) -> Unit) = observeOnce(this, onNext)


    override fun onCleared() {
        // Disposes every subscription that observeOnce added, so none emits into a cleared view
        // model.
        disposeBag.clear()
        super.onCleared()
    }
}
