/*
 * Retrofit endpoints that fetch one business by id as an RxJava stream; both use the same path and
 * differ only in whether the user's coordinates are sent.
 */
package net.fenvidor.c4p.data.remote.service

import io.reactivex.Observable
import net.fenvidor.c4p.data.remote.model.response.APIResponse
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface BusinessService {
    /**
     * The t query carries the caller's cacheKey; Retrofit leaves out a null lat or lng query
     * entirely.
     */
    @GET("public/businesses/{id}")
    fun findById(
        @Path("id") id: String,
        @Query("user_lat") user_lat: String?,
        @Query("user_lng") user_lng: String?,
        @Query("t") cacheKey: String
    ): Observable<APIResponse<Business>>

    @GET("public/businesses/{id}")
    fun findByIdNotLocation(
        @Path("id") id: String,
        @Query("t") cacheKey: String
    ): Observable<APIResponse<Business>>
}
