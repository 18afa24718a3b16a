/*
 * Retrofit endpoint that lists deals; the caller supplies every filter, paging and sort option in
 * one query map, so no parameter is fixed here.
 */
package net.fenvidor.c4p.data.remote.service

import io.reactivex.Observable
import net.fenvidor.c4p.data.remote.model.response.APIListResponse
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface DealService {

    @GET("public/deals")
    fun getDeals(
        @QueryMap options: Map<String, String>
    ): Observable<APIListResponse<Deal>>

}
