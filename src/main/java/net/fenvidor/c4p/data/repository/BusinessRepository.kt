/*
 * Loads a business and a page of its deals from the remote services as RxJava streams, subscribed
 * on a new thread and observed on the Android main thread. For a signed-in user with a non-empty
 * page, it also requests the deals' image URLs and claim status. It then attaches to each deal its
 * matching claim record before emitting the list.
 */
package net.fenvidor.c4p.data.repository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.handleErrors
import net.fenvidor.c4p.data.remote.model.response.ClaimDataResponse
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.service.ApiService
import net.fenvidor.c4p.data.remote.service.BusinessService
import net.fenvidor.c4p.data.remote.service.DealService
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import org.koin.core.KoinComponent

class BusinessRepository : KoinComponent {
    private val businessService = getKoin().get<BusinessService>()
    private val dealService = getKoin().get<DealService>()
    private val apiService = getKoin().get<ApiService>()

    fun getBusiness(id: String, user_lat: String?, user_lng: String?, cacheKey: String): Observable<Business> {
        // A missing coordinate arrives as the literal string "null"
        if (user_lat == "null" || user_lng == "null") {
            // If either coordinate is "null", both are dropped, so the server gets no location.
            return businessService.findByIdNotLocation(id = id, cacheKey = cacheKey)
                .map {
                    it.data
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .handleErrors()
        } else {
            return businessService.findById(id = id, user_lat = user_lat, user_lng = user_lng, cacheKey = cacheKey)
                .map {
                    it.data
                }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .handleErrors()
        }

    }

    fun getDealsOfBusiness(page: Int, limit: Int, id: String, status: String): Observable<List<Deal>> {
        // Deals are filtered by business and status and sorted oldest createdAt first; page and
        // limit are passed through as strings.
        val dealFields = mapOf(
            "page" to page.toString(),
            "paginate" to "1",
            "limit" to limit.toString(),
            "business" to id,
            "order_by" to "createdAt",
            "status" to status,
            "order_type" to "asc"
        )

        return dealService.getDeals(dealFields)
            .map { res ->
                return@map res.data.items
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .handleErrors()
            .flatMap {
                // Guests and empty pages skip the extra requests and get the list unchanged.
                if (!GlobalStorage.isLoggedIn()) return@flatMap Observable.just(it)
                if (it.isEmpty()) return@flatMap Observable.just(it)

                val dealsLiveData = Observable.just(it)
                // Only the first image of each deal that has one is resolved. The combiner below
                // ignores this result, so the call only fills FileUrlProvider's cache before the
                // list is emitted.
                val urls = FileUrlProvider.instance.getUrls(it.filter { deal ->
                    deal.images?.firstOrNull() != null
                }.map { deal ->
                    deal.images!!.first()
                })
                // Claim status is requested for all deals in one call; for example, ids a and b
                // become "a,b".
                val claimedLiveData = apiService.getClaimable(it.map { deal -> deal.id }.joinToString(","))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .handleErrors()

                // combineLatest emits only after all three sources have emitted, so the deals wait
                // for both the URL call and the claim call. Any later emission from either source
                // runs another pass.
                return@flatMap Observable.combineLatest(dealsLiveData, urls, claimedLiveData,
                    Function3<List<Deal>, HashMap<String, String>, ClaimDataResponse, Pair<List<Deal>, ClaimDataResponse>> { d, _, c ->
                        Pair(d, c)
                    }).flatMap { (items, claims) ->
                    val claimData = claims.data

                    return@flatMap Observable.just(items.toMutableList().map { deal ->
                        deal.claimData = claimData?.filter { claim -> claim.id == deal.id }?.firstOrNull()

                        return@map deal
                    })
                }
            }

    }
}
