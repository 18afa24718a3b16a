/*
 * Loads one business and its live deals for the detail screen and exposes the results as LiveData.
 * A successful getBusiness posts the business, starts a cover URL lookup and resets deal paging.
 * detailAvailable emits true only when the status is "APPROVED", and false on any failure. Deal
 * paging state (page, isLoading, canLoadMore) is shared by refreshDeals, getDeals and
 * loadMoreDeals. Deal requests use the id field rather than getBusiness's argument, so id must be
 * set before deals load.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.ClaimDataResponse
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.BusinessRepository
import net.fenvidor.c4p.data.repository.FileRepository
import net.fenvidor.c4p.data.repository.Repository
import org.koin.core.get

class BusinessDetailViewModel : BaseViewModel() {
    private val context: Context = get()

    private val fileRepository: FileRepository = get()
    private val businessRepository: BusinessRepository = get()
    private val repository: Repository = get()

    private val _business = MutableLiveData<Business>()
    val business: LiveData<Business> = _business
    private val _listClaimable = MutableLiveData<ClaimDataResponse>()
    val listClaimable: LiveData<ClaimDataResponse> = _listClaimable
    private val _listDeal = MutableLiveData<List<Deal>>()
    val listDeal: LiveData<List<Deal>> = _listDeal
    private val _covers = MutableLiveData<HashMap<String, String>>()
    val covers: LiveData<HashMap<String, String>> = _covers

    /**
     * A PublishSubject does not replay, so only subscribers present at the time of emission get
     * the availability flag.
     */
    val detailAvailable = PublishSubject.create<Boolean>()
    /**
     * Pages are 1-based and hold LIMIT items each.
     */
    private var page = 1
    private var isLoading = false
    private val LIMIT = 10;

    var id: String = ""
    /**
     * It starts true so that the very first getDeals call is not blocked.
     */
    private var _canLoadMore = MutableLiveData<Boolean>(true)
    val canLoadMore = _canLoadMore

    /**
     * Emits Unit so observers can drop deals already shown before page 1 arrives again.
     */
    private var _clear = MutableLiveData<Unit>()
    val clear = _clear

    fun getBusiness(id: String, user_lat: String?, user_lng: String?, cacheKey: String) {
        Log.i("CACHEKEY1", cacheKey)
        observeOnce(
                businessRepository.getBusiness(id, user_lat, user_lng, cacheKey),
                {
                    _business.postValue(it)
                    getCovers(it.images)
                    refreshDeals()
                    detailAvailable.onNext(it.status == "APPROVED")
                }, {
            detailAvailable.onNext(false)

        })
    }

    fun getAddress(business: Business?): String {
        return if (business != null) {
            // Uses the first location's address, or an empty string when there is none.
            business.locations.firstOrNull()?.address ?: ""
        } else ""
    }

    /**
     * A null business or one with no locations uses quantity 0; three locations pick the plural
     * form for 3 with the number 3.
     */
    fun getLocationCount(business: Business?): String {
        if (business == null || business.locations.isEmpty()) {
            return context.resources.getQuantityString(
                    R.plurals.location_count,
                    0,
                    0
            )
        }

        return context.resources.getQuantityString(
                R.plurals.location_count,
                business.locations.size,
                business.locations.size
        )
    }

    private fun getCovers(ids: List<String>) {
        observeOnce(FileUrlProvider.getInstance().getUrls(ids), {
            _covers.postValue(it)
        })

    }

    private fun refreshDeals() {
        // This is set synchronously rather than posted, so the guard in getDeals just below
        // already sees true.
        _canLoadMore.value = true
        // Clearing isLoading lets the page-1 request start even while an older request is still
        // pending.
        isLoading = false
        page = 1
        clear.postValue(Unit)
        getDeals()
    }

    fun getDeals() {
        if (isLoading || canLoadMore.value == false) {
            return
        }

        isLoading = true

        getDisposeBag().add(businessRepository.getDealsOfBusiness(page, LIMIT, id, "LIVE")
                .subscribe({
                    // Posts only the deals of the page just fetched, not a merged list.
                    _listDeal.postValue(it)
                    // A full page suggests more may exist: 10 items keeps loading enabled, 7
                    // disables it. Because the value is posted, the change lands later.
                    _canLoadMore.postValue(it.size == LIMIT)
                    isLoading = false
                }, {
                    isLoading = false
                    // Rolls the page back after a failure, so the next loadMoreDeals asks for the
                    // same page again. For example, page 3 fails, page drops to 2, and the next
                    // call requests 3.
                    if (page > 1) page--
                    getError().postValue(Error(it.localizedMessage))
                }))
    }

    fun loadMoreDeals() {
        // Repeats the getDeals guard so that page is not incremented while a request is in flight,
        // which would skip a page.
        if (isLoading || _canLoadMore.value == false) {
            return
        }
        page = page + 1
        getDeals()
    }
}
