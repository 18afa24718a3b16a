/*
 * Loads the user's donations page by page from the repository and publishes the results through Rx
 * subjects for the screen to observe. getMyDonations starts a request only while no load is
 * running and more pages may exist. The success handler then clears loading, signals a list reset
 * on page one, updates canLoadMore and emits the page with its items. Tax receipt export runs
 * separately and reports a boolean, and every subscription is added to disposeBag.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings

import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.request.TaxReceiptRequest
import net.fenvidor.c4p.data.remote.model.response.DonateData
import net.fenvidor.c4p.data.remote.model.response.DonateResponse
import net.fenvidor.c4p.data.remote.model.response.ExportReceiptResponse
import net.fenvidor.c4p.data.repository.Repository

class MyDonationViewModel : BaseViewModel() {
    private val repository = getKoin().get<Repository>()

    /**
     * Emits the page number together with that page's items, which may be null.
     */
    val myDonations: PublishSubject<Pair<Int, List<DonateData>?>> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val exportSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()
    private val PAGINATE = 1
    private val LIMIT = 10
    var canLoadMore = AtomicBoolean(true)
    fun getMyDonations(page: Int) {
        // Asking for page 1 restarts paging, so an earlier short page no longer blocks loading.
        if (page == 1) {
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        // Skips the call while a load is in flight or after the last page, so repeated triggers
        // send no duplicate requests.
        if (loading.value != true && canLoadMore.get()) {
            loading.value = true
            val disposable = repository.getMyDonation(
                paginate = PAGINATE, page = page
            ).subscribe(::onGetMyDonationsSuccess, ::onGetMyDonationsError)
            disposeBag.add(disposable)
        }
    }

    private fun onGetMyDonationsSuccess(res: DonateResponse) {
        loading.value = false
        val listMyDonation = res.data?.items
        if (res.data?.currentPage == 1) resetList.onNext(true)
        // Only a full page means more items may follow
        canLoadMore.set(res.data?.items?.size == LIMIT)
        // A page of 10 items publishes true, while 7 items or a null list publishes false.
        isCanLoadMore.onNext(canLoadMore.get())
        val currentPage = res.data?.currentPage ?: 1
        myDonations.onNext(Pair(currentPage, listMyDonation))
    }


    fun exportReceipt(request: TaxReceiptRequest) {
        val disposable = repository.getTaxReceipt(request)
            .subscribe(::onExportSuccess, ::onError)
        disposeBag.add(disposable)
    }

    private fun onGetMyDonationsError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    override fun onCleared() {
        super.onCleared()
        disposeBag.clear()
    }

    private fun onExportSuccess(res: ExportReceiptResponse) {
        loading.value = false
        // A response with null data counts as a failed export.
        if (res.data != null) {
            exportSuccess.onNext(true)
        } else {
            exportSuccess.onNext(false)

        }
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }
}
