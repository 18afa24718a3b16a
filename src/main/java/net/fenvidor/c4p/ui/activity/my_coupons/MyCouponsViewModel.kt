/*
 * Pages through the user's claimed coupons from the repository, ten per request, and pushes each
 * page to observers through coupons. refresh resets the page counter and flags and loads page 1,
 * while loadMore moves to the next page only when no load is running and the last page was full.
 * The shared params map carries the limit and current page into each call. Favorite toggles and
 * image lookups report through their own subjects.
 */
package net.fenvidor.c4p.ui.activity.my_coupons

import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.deals.UpdateFavoriteCouponsRequest
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository

class MyCouponsViewModel : BaseViewModel() {
    private var isLoadingData: Boolean = false
    private var request: Disposable? = null
    private val repository: Repository = getKoin().get()
    var coupons: PublishSubject<List<Coupon>> = PublishSubject.create()
    var canLoadMore: MutableLiveData<Boolean> = MutableLiveData(true)
    var clearData: MutableLiveData<Boolean> = MutableLiveData(true)
    val loadImagesSuccess: PublishSubject<Boolean> = PublishSubject.create()
    var favoritedSuccess: PublishSubject<Boolean> = PublishSubject.create()

    private var page: Int = 1
    private val LIMIT = 10

    var params : HashMap<String, String> = HashMap()
    init {

        params["limit"] = LIMIT.toString()

    }
    fun refresh() {
        // Cancels a page in flight, so two pages never load at once.
        request?.dispose()
        isLoadingData = false
        clearData.setValue(true)
        canLoadMore.setValue(true)
        page = 1
        getClaimedDeals()
    }

    fun loadMore() {
        // The flag is set in getClaimedDeals and cleared in both callbacks, so a second call while
        // a request runs does nothing.
        if(isLoadingData) return
        if (canLoadMore.value == false) return;
        page++
        getClaimedDeals()
    }
    fun getClaimedDeals() {
        isLoadingData = true
        params["page"] = page.toString()
        request = repository.getMyCoupons(params)
            .subscribe({ response ->
                isLoadingData = false
                // A missing data body counts as an empty page, so 0 == 10 sets canLoadMore to
                // false.
                val result: List<Coupon> = response.data?.items ?: emptyList()
                // A full page means there may be more to load
                canLoadMore.value = result.size == LIMIT
                coupons.onNext(result)
            }, { e ->
                isLoadingData = false
                // Undoes the page++ from loadMore after a failed request, so the next loadMore
                // asks for the same page again; page 1 is never decremented.
                if (page > 1) page--
                getError().value = Error(e)
            })
        getDisposeBag().add(request!!)

    }

    private fun getImages(ids: List<String>) {
        val disposable = FileUrlProvider.getInstance().getUrls(ids).subscribe(this::onLoadImagesSuccess,this::onLoadImagesError)
        getDisposeBag().add(disposable)

    }
    fun favorite(id: String, like: Boolean) {
        val data = UpdateFavoriteCouponsRequest.Data(id, like)
        val dataArr = listOf(data)
        // The single change goes out as a one-item list, and observers get only true or false on
        // favoritedSuccess, not the error itself.
        val body = UpdateFavoriteCouponsRequest(dataArr)
        val disposable = repository.updateFavoriteCoupons(body).subscribe({
           favoritedSuccess.onNext(true)
         },{
          favoritedSuccess.onNext(false)
         })
        getDisposeBag().add(disposable)

    }
    private fun onLoadImagesSuccess(res: Any) {
        loadImagesSuccess.onNext(true);
    }
    private fun onLoadImagesError(throwable: Throwable) {
        getError().value = Error(throwable.localizedMessage)
    }
}
