/*
 * Loads pages of businesses and the business category list from the repository, and pushes results
 * to observers through PublishSubjects. getData sends a location request only when both
 * coordinates are set, and page 1 resets the paging state first. onSuccess works out from the page
 * size whether more pages exist, emits the page, then asks for image URLs for the businesses'
 * first images. Every subscription goes into disposeBag, and the shared loading flag holds back
 * later page requests while one is running.
 */
package net.fenvidor.c4p.ui.fragment.businesses

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.category.CategoryResponse
import net.fenvidor.c4p.data.remote.model.response.deals.BusinessesResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

class BusinessesViewModel : BaseViewModel() {

    private val repository: Repository = getKoin().get()

    /**
     * Emits the page number from the response, or 1 when it is absent, together with that page's
     * items.
     */
    val business: PublishSubject<Pair<Int, List<Business>>> = PublishSubject.create()
    val categories: PublishSubject<List<CategoryData>> = PublishSubject.create()
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()

    var isNearby: Boolean = false
    var userLat: Double? = null
    var userLng: Double? = null
    var keyword: String? = null
    var filterCategories: String? = null

    private val LIMIT  = 10
    private val PAGINATE  = 0
    private val TYPE  = "BUSINESS"
    private val PAGE  = 1
    private val IS_LIVE = 1

    /**
     * Stays true until a page returns fewer than LIMIT items, and is set back to true on every
     * page-1 call.
     */
    var canLoadMore = AtomicBoolean(true)

    /**
     * Kept so that a new page-1 request can dispose a page request that is still pending.
     */
    private var businessRequest: Disposable? = null

    fun getData(page: Int) {
        if (page == 1) {
            // Cancels the earlier request and tells observers to clear the list before the first
            // page arrives.
            businessRequest?.dispose()
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
            resetList.onNext(true)
        }
        // Skips a later page while a request is in flight or after a short page. Page 1 cancels the
        // earlier page request and re-enables paging above, so a new search can run again.
        if((page == 1 || loading.value != true) && canLoadMore.get()) {
            loading.value = true
            // If either coordinate is missing, the request without location is used with the ALL
            // filter; otherwise NEARBY is sent with both coordinates.
            if(userLat == null || userLng == null) {
                repository.getBusinessesNotLocation(page, LIMIT, filterCategories, keyword ?: "",
                    IS_LIVE, FundraisersFilter.ALL, "").subscribe(
                    this@BusinessesViewModel::onSuccess,
                    this@BusinessesViewModel::onError
                ).let {
                    businessRequest = it
                    disposeBag.add(it)
                }
            } else {
                repository.getBusinesses(page, LIMIT, filterCategories, keyword ?: "",
                    IS_LIVE, FundraisersFilter.NEARBY, "", userLat, userLng).subscribe(
                    this@BusinessesViewModel::onSuccess,
                    this@BusinessesViewModel::onError
                ).let {
                    businessRequest = it
                    disposeBag.add(it)
                }
            }
        }
    }

    fun getCategories() {
        // This is the same loading flag that getData checks, so a request for a later page is
        // skipped until the categories call finishes.
        loading.value = true
        repository.getBusinessCategories(PAGINATE, PAGE, LIMIT, TYPE,0, IS_LIVE, FundraisersFilter.ORDINAL)
            .subscribe(
                this@BusinessesViewModel::onGetCategoriesSuccess,
                this@BusinessesViewModel::onGetCategoriesError
            ).let {
                disposeBag.add(it)
            }
    }

    private fun getImages(ids: List<String>) {
        FileUrlProvider.getInstance().getUrls(ids)
            .subscribe(
                this@BusinessesViewModel::onLoadImagesSuccess,
                this@BusinessesViewModel::onLoadImagesError
            ).let {
                disposeBag.add(it)
            }
    }

    private fun onSuccess(res: BusinessesResponse) {
        loading.value = false
        var items = res.data?.items ?: emptyList()
        // A full page of 10 items means more may follow; a page of 7 or 0 items stops paging until
        // getData is called again with page 1.
        canLoadMore.set(items.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        business.onNext(Pair(res.data?.currentPage ?: 1, items))

        // Only businesses with at least one image contribute their first image id, and getImages
        // still runs when none do.
        items = items.filter { it.images.isNotEmpty() }
        val ids = items.map { it.images.first() }
        getImages(ids)

    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    /**
     * The returned URLs are not used here; observers only get a signal that the lookup finished.
     */
    private fun onLoadImagesSuccess(res: Any) {
        loadImagesSuccess.onNext(true)
    }

    private fun onLoadImagesError(throwable: Throwable) {
        error.value = Error(throwable.localizedMessage)
    }

    private fun onGetCategoriesSuccess(res: CategoryResponse) {
        loading.value = false
        categories.onNext(res.data)
    }

    private fun onGetCategoriesError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    override fun onCleared() {
        super.onCleared()
        disposeBag.clear()
    }
}
