/*
 * Sets each coupon deal's fullImageUrl from a map of file URLs keyed by id. It changes the coupons
 * in place and re-emits the same CouponsResponse as a one-item Observable. It takes the Pair built
 * by CouponsCombiner.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.Observable
import io.reactivex.functions.Function
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.coupons.CouponsResponse

internal object CouponsMapper : Function<Pair<CouponsResponse, FileUrlsResponse>, Observable<CouponsResponse>> {
    override fun apply(pair: Pair<CouponsResponse, FileUrlsResponse>): Observable<CouponsResponse> {
        val couponsRes: CouponsResponse = pair.first
        // A null URL map is treated as empty, so every deal that is present gets a null
        // fullImageUrl.
        val urls = pair.second.data ?: hashMapOf()
        val updatedCoupons = mutableListOf<Coupon>()

        couponsRes.data?.items.orEmpty().forEach { coupon ->
            coupon.deal?.also {
                // Only the deal's first image id is matched. For example, images [a, b] with the
                // map {b: url} gives null.
                it.fullImageUrl = urls.filterKeys { id ->
                    id == coupon.deal?.images?.firstOrNull()
                }.values.firstOrNull()
            }

            updatedCoupons.add(coupon)
        }

        couponsRes.data?.items = updatedCoupons

        return Observable.just(couponsRes)
    }
}
