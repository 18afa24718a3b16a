/*
 * Loads the user's favourite fundraisers or favourite businesses page by page from the repository
 * and pushes each page to the screen through Rx subjects. Both loaders share one request handle,
 * the loading flag and canLoadMore. A call with offset 0 therefore cancels whichever page is
 * pending and resets the list. After each page arrives, the image ids it references go to
 * FileUrlProvider, and loadImagesSuccess reports when their URLs are ready.
 */
package net.fenvidor.c4p.ui.fragment.favorites

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.local.AppLocation
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.BusinessesResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

class FundraisersInFavoritesViewModel : BaseViewModel() {

    private val repository = getKoin().get<Repository>()


    /**
     * Publish subjects do not replay, so an observer sees only pages that arrive after it
     * subscribes.
     */
    val fundraisers: PublishSubject<List<Fundraiser>> = PublishSubject.create()
    val business: PublishSubject<List<Business>> = PublishSubject.create()
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    val resetList: PublishSubject<Boolean> = PublishSubject.create()
    val isCanLoadMore: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Page size; a page shorter than this ends paging.
     */
    private val LIMIT = 10
    var location: AppLocation? = null
    var keyword: String? = null

    /**
     * Only getBusinesses sends this; fundraisers are always sorted by favourite creation time,
     * newest first.
     */
    var filter: FundraisersFilter = FundraisersFilter.FAVORITE_NEWEST
    var canLoadMore = AtomicBoolean(true)

    /**
     * Holds the last page request from either loader, so that a reset to offset 0 can cancel it.
     */
    private var pageRequest: Disposable? = null


    //загрузка сборов
    fun getData(offset: Int) {

        if (offset == 0) {
            pageRequest?.dispose()
            // Disposing the pending request means its callback never clears loading, so it is
            // cleared here; otherwise the guard below would reject the new first page.
            loading.value = false
            resetList.onNext(true)
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        // Calls made while a page is loading or after the last page are dropped, not queued; for
        // example, offset 20 requested while offset 10 loads does nothing.
        if (loading.value != true && canLoadMore.get()) {
            loading.value = true
            disposeBag.add(
                repository.getFavoritesFundraiser(
                    offset,
                    LIMIT,
                    true,
                    keyword ?: "",
                    linkedMapOf("favorite.createdAt" to "desc")
                )
                    .subscribe(
                        { onSuccess(it, offset) },
                        { onError(it) }
                    ).also { pageRequest = it }
            )
        }

    }

    //загрузка Бизнесов
    fun getBusinesses(offset: Int) {
        // This is the same reset as getData and uses the same pageRequest, so switching between
        // the two lists cancels the other list's pending page.
        if (offset == 0) {
            pageRequest?.dispose()
            loading.value = false
            resetList.onNext(true)
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        if (loading.value != true && canLoadMore.get()) {

            loading.value = true
            disposeBag.add(
                repository.getFavoritesBusiness(
                    location?.latitude,
                    location?.longitude,
                    offset,
                    LIMIT,
                    true,
                    filter,
                    keyword ?: ""
                )
                    .subscribe(
                        { onGetBusinessSuccess(it, offset) },
                        { onGetBusinessError(it) }
                    ).also { pageRequest = it }
            )

        }

    }

    //список ссылок на фотки
    private fun getImages(ids: List<String>) {

        // This request is not stored in pageRequest, so a reset does not cancel image loading for
        // earlier pages.
        disposeBag.add(
            FileUrlProvider.getInstance()
                .getUrls(ids)
                .subscribe(
                    { onLoadImagesSuccess(it) },
                    { onLoadImagesError(it) }
                )
        )

    }


    private fun onSuccess(res: FundraisersResponse, offset: Int) {
        loading.value = false
        val items = res.data?.items ?: emptyList()
        // Ten items keep paging on, and seven switch it off; a missing data body counts as an
        // empty page.
        canLoadMore.set(items.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        fundraisers.onNext(items)
        // Fundraisers without a cap image id are left out of the URL request.
        getImages(items.filter { it.capImage?.id != null }.map { it.capImage!!.id })
    }

    private fun onError(errorThrowable: Throwable) {
        loading.value = false
        error.value = Error(errorThrowable.localizedMessage)
    }

    private fun onGetBusinessSuccess(res: BusinessesResponse, offset: Int) {
        loading.value = false
        val items = res.data?.items ?: emptyList()
        canLoadMore.set(items.size == LIMIT)
        isCanLoadMore.onNext(canLoadMore.get())
        business.onNext(items)

        // Businesses with no images list are skipped; every other business contributes only its
        // first image.
        getImages(
            items
                .filter { it.images != null }
                .map { it.images?.firstOrNull() ?: "" }
        )
    }

    private fun onGetBusinessError(errorThrowable: Throwable) {
        loading.value = false
        error.value = Error(errorThrowable.localizedMessage)
    }

    /**
     * The URL result is ignored here; this only signals that loading finished.
     */
    private fun onLoadImagesSuccess(res: Any) {
        loadImagesSuccess.onNext(true)
    }

    private fun onLoadImagesError(errorThrowable: Throwable) {
        error.value = Error(errorThrowable.localizedMessage)
    }


    override fun onCleared() {
        super.onCleared()
        // Clears disposeBag, which holds every page and image subscription made by this model.
        disposeBag.clear()
    }

}
