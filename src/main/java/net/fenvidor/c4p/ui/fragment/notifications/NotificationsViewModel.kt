/*
 * Loads notifications from the repository in pages of LIMIT and publishes the results through
 * LiveData fields that the fragment observes. refresh posts clear and restarts at offset 0, while
 * loadMore continues from a given offset unless canLoadMore is false. checkNew fetches the first
 * page again and publishes it as changedNotifications, which the fragment merges by id. The
 * inherited loading flag gates getData and checkNew, and request keeps the latest list
 * subscription so refresh can cancel it. Failures reset loading and post to error.
 */
package net.fenvidor.c4p.ui.fragment.notifications

import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotification
import net.fenvidor.c4p.data.repository.Repository

class NotificationsViewModel : BaseViewModel() {

    private val repository : Repository = getKoin().get()

    val notifications = MutableLiveData<List<C4PNotification>>()
    val clear = MutableLiveData<Unit>()
    val canLoadMore = MutableLiveData<Boolean>()
    val changedNotifications = MutableLiveData<List<C4PNotification>>()
    val readSuccess = MutableLiveData<Boolean>()
    val notificationDetail = MutableLiveData<C4PNotification>()

    /**
     * This is the page size. canLoadMore stays true only while a page comes back full.
     */
    private val LIMIT = 20

    private var request: Disposable? = null

    //region Data
    fun refresh() {
        clear.postValue(Unit)
        canLoadMore.postValue(true)
        request?.dispose()
        // The value is set directly rather than posted, so getData(0) passes its loading gate at
        // once after the old request is cancelled.
        loading.value = false
        getData(0)
    }

    fun loadMore(offset: Int) {
        // A null value, which means the flag was never set, still allows loading; only an explicit
        // false stops it.
        if (canLoadMore.value == false) return
        getData(offset)
    }

    fun markRead(id: String) {
        // The result is sent as changedNotifications so the fragment can update the row in place.
        // readSuccess is posted before the null check, so it is true even when no item comes back.
        disposeBag.add(repository.markReadNotification(id).subscribe({
            val notification = it.data
            readSuccess.postValue(true)
            if (notification != null) {
                changedNotifications.postValue(listOf(notification))
            } else
                errorResId.postValue(R.string.default_error)
        }, {
            loading.postValue(false)
            error.postValue(Error(it.localizedMessage))
        }))
    }

    private fun getData(offset: Int) {
        // A fetch is skipped while loading is true, so repeated scroll events don't ask for the
        // same offset twice; a refresh cancels the request in flight first.
        if (loading.value == true) return
        // Because the flag is posted, it only reads as true after the main thread handles it.
        loading.postValue(true)
        disposeBag.add(repository.getNotifications(offset, LIMIT).subscribe({
            loading.postValue(false)
            val data = it.data?.items ?: emptyList()
            // For example, 20 items give true and 7 give false; an empty or missing item list also
            // gives false.
            canLoadMore.postValue(data.size == LIMIT)
            notifications.postValue(data)
        }, {
            loading.postValue(false)
            error.postValue(Error(it.localizedMessage))
        }).also { request = it })
    }

    fun checkNew() {
        if (loading.value == true) return
        loading.postValue(true)
        // The offset is always 0, and the list is not cleared, because the fragment updates
        // matching rows and puts unknown ones at the top.
        disposeBag.add(repository.getNotifications(0, LIMIT).subscribe({
            loading.postValue(false)
            val data = it.data?.items ?: emptyList()
            changedNotifications.postValue(data)
        }, {
            loading.postValue(false)
            error.postValue(Error(it.localizedMessage))
        }).also { request = it })
    }

    fun getDetail(id: String) {
        // Unlike the list requests, this call is not gated by loading and is not stored in
        // request.
        loading.postValue(true)
        disposeBag.add(repository.getNotificationDetail(id).subscribe({
            loading.postValue(false)
            it.data?.let {
                notificationDetail.postValue(it)
            }
        }, {
            loading.postValue(false)
            error.postValue(Error(it.localizedMessage))
        }))
    }
    //endregion
}
