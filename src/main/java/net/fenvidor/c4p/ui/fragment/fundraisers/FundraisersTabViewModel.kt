/*
 * Loads fundraisers page by page from the repository and publishes each page, the paging state and
 * image-load signals through RxJava subjects for a view to observe. getData starts a request using
 * keyword, status and filter. onSuccess emits the page, decides whether more pages exist, then
 * fetches the cover image URLs. The shared loading flag and canLoadMore let only one page load at
 * a time.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository

class FundraisersTabViewModel: BaseViewModel() {

    private val repository: Repository = getKoin().get()

    /**
     * Emits the page number reported by the server, paired with that page's items.
     */
    val fundraisers   = PublishSubject.create<Pair<Int, List<Fundraiser>>>()
    val loadImagesSuccess = PublishSubject.create<Boolean>()
    val resetList     = PublishSubject.create<Boolean>()
    val isCanLoadMore = PublishSubject.create<Boolean>()

    var keyword: String? = null
    var status: List<String> = emptyList()
    var filter: String? = null

    private val LIMIT = 10
    /**
     * Stays true only while the last page came back full, and is reset when page 1 is requested.
     */
    var canLoadMore = AtomicBoolean(true)
    /**
     * Kept so that a page 1 request can dispose a load still in flight.
     */
    private var pageRequest: Disposable? = null

    fun getData(page: Int) {
        // Page 1 cancels a load in flight, resets the list and re-enables paging before the guard,
        // so a refresh or new search works after the last page.
        if (page == 1) {
            pageRequest?.dispose()
            loading.value = false
            resetList.onNext(true)
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }

        if (loading.value != true && canLoadMore.get()) {
            loading.value = true
            // A null keyword is sent as an empty string, and the linked map keeps the sort keys in
            // this order.
            val disposable = repository
                .getFundraisers(
                    page,
                    LIMIT,
                    status,
                    keyword ?: "",
                    null,
                    filter,
                    linkedMapOf("status" to "desc", "type" to "asc", "raisedAmount" to "desc")
                )
                .subscribe({ onSuccess(it) }, { onError(it) })
            pageRequest = disposable
            disposeBag.add(disposable)
        }
    }

    private fun getImages(ids: List<String>) {
        val disposable = FileUrlProvider.getInstance().getUrls(ids)
            .subscribe({ onLoadImagesSuccess(it) }, { onLoadImagesError(it) })
        disposeBag.add(disposable)
    }

    private fun onSuccess(res: FundraisersResponse) {
        loading.value = false
        val list = res.data?.items ?: listOf()
        // With LIMIT 10, a page of 10 items allows another request and a page of 7 ends paging, so
        // a final page of exactly 10 costs one more request.
        canLoadMore.set(list.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        fundraisers.onNext(Pair(res.data?.currentPage ?: 1, list))

        val fileIds = list.filter { it.capImage?.id != null }.map { it.capImage!!.id }
        getImages(fileIds)
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    /**
     * The URL result is ignored here; observers only learn that loading finished.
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
