/*
 * Fetches the settings list from the Repository and republishes it on the fundraiserSettings
 * PublishSubject, with loading turned on during the request and off when it ends. Failures become
 * an Error on error instead. A PublishSubject does not replay, so observers must subscribe before
 * getSettings is called or they miss the result.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.repository.Repository

class FundraiserSettingsViewModel : BaseViewModel() {

    private val repository = getKoin().get<Repository>()
    val fundraiserSettings = PublishSubject.create<List<Setting>>()

    private val KEYWORD = "DONATION_SPLIT_RATIO"
    private val NAMES_FILTER = "REGISTER_EARN_POINT,REF_EARN_POINT,DONATE_EARN_POINT,PARTICIPANT_EARN_POINT"

    fun getSettings() {
        loading.value = true
        disposeBag.add(repository.getSettings(false)
                .subscribe(::onSuccess, ::onError))
    }

    private fun onSuccess(res: List<Setting>) {
        loading.value = false
        fundraiserSettings.onNext(res)
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }
}
