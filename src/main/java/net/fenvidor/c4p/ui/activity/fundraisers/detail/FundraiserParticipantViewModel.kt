/*
 * Sends a batch of participant status changes for one fundraiser to the repository and reports the
 * outcome through the base view model's loading and error state. changeStatusParticipant raises
 * loading, wraps the fundraiser id and items into a single request, and keeps the subscription in
 * disposeBag. Either onSuccess or onError then clears loading. On success the response is pushed
 * to changeStatusParticipantSuccess; on failure the throwable's message is set as error.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.ParticipantStatusRequest
import net.fenvidor.c4p.data.remote.model.response.ParticipantStatus
import net.fenvidor.c4p.data.remote.model.response.ParticipantStatusResponse
import net.fenvidor.c4p.data.repository.Repository

class FundraiserParticipantViewModel : BaseViewModel() {

    private val repository: Repository = getKoin().get()

    /**
     * A PublishSubject does not replay, so only observers already subscribed when onSuccess runs
     * receive the response.
     */
    val changeStatusParticipantSuccess: PublishSubject<ParticipantStatusResponse> =
        PublishSubject.create()

    fun changeStatusParticipant(fundraiserId: String, items: List<ParticipantStatus>) {
        loading.value = true
        disposeBag.add(repository.patchStatusParticipant(
            ParticipantStatusRequest(
                fundraiserId,
                items
            )
        )
            .subscribe(
                this::onSuccess,
                this::onError
            ))
    }

    private fun onSuccess(res: ParticipantStatusResponse) {
        loading.value = false
        changeStatusParticipantSuccess.onNext(res)
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }
}
