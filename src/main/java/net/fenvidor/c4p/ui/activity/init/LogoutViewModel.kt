/*
 * Sends a device-ID logout request and a profile fetch through the repository, reporting each
 * outcome on a PublishSubject. A failure of either call emits false on isSuccess, so
 * getProfileSuccess only carries successes. Neither subject replays, so observers must subscribe
 * before the calls start.
 */
package net.fenvidor.c4p.ui.activity.init

import android.util.Log
import io.reactivex.subjects.PublishSubject
import kotlin.Unit
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.DeviceIDLogoutRequest
import net.fenvidor.c4p.data.remote.model.response.DeviceIDResponse
import net.fenvidor.c4p.data.repository.Repository
import org.koin.core.get

class LogoutViewModel() : BaseViewModel() {

    /**
     * Resolved from Koin at construction rather than passed in.
     */
    private val repository: Repository = get()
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

    var getProfileSuccess = PublishSubject.create<Unit>()

    fun getProfile() {
        disposeBag.add(
            repository.getProfile()
                .subscribe(
                    {
                        // The profile response is discarded, and only the fact of success is
                        // signalled.
                        getProfileSuccess.onNext(Unit)
                    },
                    { e -> onError(e) }
                )
        )
    }
}
