/*
 * Loads deals page by page from the repository and publishes each result on Rx subjects for a view
 * to observe. getData starts a request only when none is running and more pages remain. onSuccess
 * updates the paging flag, emits the page with its items, then asks FileUrlProvider to resolve the
 * first image of each deal. The filter and keyword are read when each request starts, and every
 * subscription goes into disposeBag, which is cleared in onCleared.
 */
package net.fenvidor.c4p.ui.fragment.deals

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.model.response.deals.DealResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

class DealViewModel: BaseViewModel() {
    private val repository: Repository = getKoin().get()
    val deals = PublishSubject.create<Pair<Int, List<Deal>>>()
    val loadImagesSuccess = PublishSubject.create<Boolean>()
    val resetList = PublishSubject.create<Boolean>()
    val isCanLoadMore = PublishSubject.create<Boolean>()
    var filter: FundraisersFilter = FundraisersFilter.OLDEST
    var keyword: String? = null
    private val LIMIT = 10
    var canLoadMore = AtomicBoolean(true)

    fun getData(page: Int) {
        // Asking for page 1 turns paging back on, so a new filter or keyword can load even after
        // an earlier short page ended the list.
        if(page == 1) {
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }

        // A second call while loading is true, or after the last page, does nothing. A null
        // keyword is sent as an empty string.
        if(loading.value != true && canLoadMore.get()) {
            loading.value = true
            val disposable: Disposable = repository.getDeals(page, LIMIT, filter, keyword ?: "")
                .subscribe(
                    { onSuccess(it) },
                    { onError(it) }
                )
            disposeBag.add(disposable)
        }
    }

    private fun getImages(ids: List<String>) {
        val disposable: Disposable = FileUrlProvider.getInstance().getUrls(ids)
            .subscribe(
                { onLoadImagesSuccess(it) },
                { onLoadImagesError(it) }
            )
        disposeBag.add(disposable)
    }

    private fun onSuccess(res: DealResponse) {
        this.loading.value = false
        val items: List<Deal> = res.data?.items ?: listOf()
        // resetList fires before deals so that observers can drop old rows before page 1 arrives.
        if (res.data?.currentPage == 1) {
            resetList.onNext(true)
        }
        // Only a full page means more may follow: 10 items keep paging on, and 7 items turn it
        // off.
        canLoadMore.set(items.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        // A response without currentPage is reported as page 1.
        this.deals.onNext(Pair(res.data?.currentPage ?: 1, items))

        // Resolve the URL of the first image of every deal that has one
        getImages(items.filter { it.images != null }.filter { !it.images.orEmpty().isEmpty() }.map { it.images!!.first() })
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    private fun onLoadImagesSuccess(res: Any) {
        // The resolved result is not passed on. Observers only receive true.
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
