/*
 * Pages through LIVE fundraisers sorted by name ascending, LIMIT items per request, filtered by
 * keyword and zipCode. Each page is published on fundraisers with its page number. The image ids
 * on that page are then resolved through FileUrlProvider, and loadImagesSuccess signals when that
 * finishes. Requesting page 1 resets the paging state. A later page is requested only when nothing
 * is loading and the previous page was full.
 */
package net.fenvidor.c4p.ui.fragment.home

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType

class HomeNearbyFundraisersViewModel : BaseViewModel() {
    private val repository: Repository = getKoin().get()
    val fundraisers: PublishSubject<Pair<Int, List<Fundraiser>>> = PublishSubject.create()
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()
    var keyword: String? = null
    var zipCode: String? = null
    var filter: String? = FundraisersType.ALL.type

    private val LIMIT = 10
    /**
     * This becomes false once a page comes back with fewer than LIMIT items.
     */
    var canLoadMore:AtomicBoolean = AtomicBoolean(true)
    /**
     * Kept so that a page-1 request can cancel a request that is still running.
     */
    private var fundraisersRequest: Disposable? = null

    fun getData(page: Int) {
        // Disposing first keeps a late response from the old query out of the fresh list. Clearing
        // loading lets the guard below pass.
        if (page == 1) {
            fundraisersRequest?.dispose()
            loading.value = false
            resetList.onNext(true)
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        // Calls made while a request runs, or after the last page, are dropped.
        if (loading.value != true && canLoadMore.get()) {
            loading.value = true
            disposeBag.add(
                repository.getFundraisers(
                    page,
                    LIMIT,
                    listOf("LIVE"),
                    keyword ?: "", zipCode, null, linkedMapOf("name" to "asc")
                ).subscribe(
                    { res -> onSuccess(res) },
                    { err -> onError(err) }
                ).also { fundraisersRequest = it }
            )
        }
    }

    private fun getImages(list: List<String>) {
        disposeBag.add(
            FileUrlProvider.getInstance().getUrls(list)
                .subscribe(
                    { res -> onLoadImagesSuccess(res) },
                    { err -> onLoadImagesError(err) }
                )
        )
    }

    private fun onSuccess(res: FundraisersResponse) {
        loading.value = false
        val fundraisers = res.data?.items ?: emptyList()
        // For example, 10 items gives true and another page may be fetched. 7 items gives false
        // and further calls stop.
        canLoadMore.set(fundraisers.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        // If the response has no current page, it is reported as page 1.
        this.fundraisers.onNext(Pair(res.data?.currentPage ?: 1, fundraisers))
        // Only fundraisers with a cap image id are included. getImages is still called when that
        // list is empty.
        getImages(fundraisers.filter { f -> f.capImage?.id != null }.map { f -> f.capImage!!.id!! })
    }

    private fun onError(err: Throwable) {
        loading.value = false
        // Clearing loading lets a later getData retry. canLoadMore is left unchanged.
        error.value = Error(err.localizedMessage)
    }

    /**
     * The resolved URLs are not used here; observers only get a signal.
     */
    private fun onLoadImagesSuccess(res: Any) {
        loadImagesSuccess.onNext(true)
    }

    private fun onLoadImagesError(err: Throwable) {
        error.value = Error(err.localizedMessage)
    }

    override fun onCleared() {
        super.onCleared()
        disposeBag.clear()
    }
}
