/*
 * Loads the user's fundraisers one page of ten at a time and pushes results to the screen through
 * Rx subjects. getData starts a request only when no load is running and more pages may exist.
 * onSuccess then signals a list reset on page one, updates the more-pages flag, emits the page
 * number with its items, and asks FileUrlProvider for the cover image URLs, whose completion fires
 * loadImagesSuccess. Failures from either request go to error, and all subscriptions live in
 * disposeBag until onCleared.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import java.util.concurrent.atomic.AtomicBoolean

class MyFundraisersViewModel: BaseViewModel() {
    private val repository: Repository = getKoin().get()

    val myFundraisers: PublishSubject<Pair<Int, List<Fundraiser>>> = PublishSubject.create()
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()
    private val LIMIT = 10
    private var role = ""
    var canLoadMore = AtomicBoolean(true)
    var name: String? = null

    /**
     * Page 1 re-enables paging so a refresh can fetch again after the last page was reached. A
     * _role of 0 requests the "manager" list, and any other value, including null, requests
     * "participant".
     */
    fun getData(page: Int, _role: Int?) {
        if (page == 1) {
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }

        // The loading check drops calls made while a request is in flight, so repeated scroll
        // events cannot send duplicate page requests.
        if (loading.value != true && canLoadMore.get()) {
            loading.value = true

            this.role = if (_role == 0) "manager" else "participant"

            val disposable = repository.getMyFundraiser(
                page,
                LIMIT,
                name.orEmpty(),
                this.role,
                null,
                true,
                linkedMapOf("createdAt" to "desc")
            ).subscribe(this::onSuccess, this::onError)
            disposeBag.add(disposable)
        }
    }

    private fun getImages(ids: List<String>) {
        val disposable = FileUrlProvider.getInstance()
            .getUrls(ids)
            .subscribe(this::onLoadImagesSuccess, this::onLoadImagesError)
        disposeBag.add(disposable)
    }

    private fun onSuccess(res: FundraisersResponse) {
        loading.value = false

        val newFundraisers = res.data?.items ?: emptyList()

        if (res.data?.currentPage == 1) {
            resetList.onNext(true)
        }
        // Only a full page allows another request. For example, 7 items stops paging, while
        // exactly 10 allows one more request that may come back empty.
        canLoadMore.set(newFundraisers.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        // The page number falls back to 1 when the response has no data.
        myFundraisers.onNext(Pair(res.data?.currentPage ?: 1, newFundraisers))
        getImages(newFundraisers.mapNotNull { it.capImage?.id })
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    /**
     * The URL result is ignored; the emission only tells observers that the images can be shown.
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
