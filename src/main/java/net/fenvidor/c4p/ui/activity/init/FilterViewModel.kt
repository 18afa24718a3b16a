/*
 * Sends a logout request for a device ID through the repository and reports the outcome on a
 * PublishSubject: true on success, false on any error. The subject doesn't replay, so observers
 * must subscribe through isSuccess() before calling fcmDeviceIDLogout.
 */
package net.fenvidor.c4p.ui.activity.init

import android.util.Log
import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.DeviceIDLogoutRequest
import net.fenvidor.c4p.data.remote.model.response.DeviceIDResponse
import net.fenvidor.c4p.data.repository.Repository

class FilterViewModel(private val repository: Repository) : BaseViewModel() {

    private val isSuccess = PublishSubject.create<Boolean>()

    fun isSuccess(): PublishSubject<Boolean> {
        return isSuccess
    }

    fun fcmDeviceIDLogout(device_id: String) {
        disposeBag.add(repository.fcmDeviceTokenLogout(DeviceIDLogoutRequest(device_id, false))
            .subscribe(this::onSuccess, this::onError))
    }

    private fun onSuccess(res: DeviceIDResponse) {
        Log.w("fcmDeviceTokenLogout :", "Success")
        isSuccess.onNext(true)
    }

    private fun onError(throwable: Throwable) {
        isSuccess.onNext(false)
    }
}
