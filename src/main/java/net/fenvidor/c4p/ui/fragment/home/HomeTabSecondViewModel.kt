/*
 * Loads deals from the repository in pages of ten and pushes them to observers through the
 * subjects. getData starts a request unless one is already running or the last page came back
 * short. onSuccess clears the loading flag and emits resetList for page 1. It then updates the
 * load-more state, emits the page with its items and requests image URLs. Failures go to the error
 * value, and every subscription sits in disposeBag until onCleared.
 */
package net.fenvidor.c4p.ui.fragment.home

import io.reactivex.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.model.response.deals.DealResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

class HomeTabSecondViewModel: BaseViewModel() {

    var keyword: String? = null
    private val repository: Repository = getKoin().get()
    val deals: PublishSubject<Pair<Int, List<Deal>>> = PublishSubject.create()
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()
    var filter: FundraisersFilter = FundraisersFilter.ALL

    private val LIMIT = 10
    var canLoadMore = AtomicBoolean(true)

    fun getData(page: Int) {
        // Page 1 re-enables loading, so a refresh still works after the end of the list was
        // reached.
        if (page == 1) {
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        // Skipped calls are dropped, not queued: a getData(3) made while page 2 is loading does
        // nothing.
        if (loading.value != true && canLoadMore.get()) {
            loading.value = true
            disposeBag.add(
                repository.getDeals(page, LIMIT, filter, keyword ?: "").subscribe(
                    { onSuccess(it) },
                    { onError(it) }
                )
            )
        }
    }

    /**
     * firstOrNull gives null for a deal with an empty image list, so nulls are removed before the
     * request.
     */
    private  fun getImages(ids: List<String?>) {
        disposeBag.add(
            FileUrlProvider.getInstance().getUrls(ids.filterNotNull()).subscribe(

                { onLoadImagesSuccess(it) },
                { onLoadImagesError(it) }
            )
        )
    }

    private fun onSuccess(res: DealResponse) {
        loading.value = false
        val items = res.data?.items ?: emptyList()
        if (res.data?.currentPage == 1) {
            resetList.onNext(true)
        }
        // Only a full page suggests more data: 7 items set false, so later non-first pages are
        // skipped.
        canLoadMore.set(items.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        // A response without currentPage is reported as page 1.
        deals.onNext(Pair(res.data?.currentPage ?: 1, items))
        // Load the first image of every deal that has images
        val iIds = items.filter { it.images != null}.map { it.images?.firstOrNull() }
        getImages(ids = iIds)
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    /**
     * The URL result is not used here; observers only get a signal.
     */
    private fun onLoadImagesSuccess(res: Any) {
        loadImagesSuccess.onNext(true)
    }

    private fun onLoadImagesError(throwable: Throwable) {
        error.value = Error(throwable.localizedMessage)
    }

    override fun onCleared() {
        super.onCleared()
        disposeBag.clear()
    }
}
