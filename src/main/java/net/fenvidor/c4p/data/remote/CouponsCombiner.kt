/*
 * Pairs a coupons response with a file-URLs response without changing either. Its Pair output
 * matches CouponsMapper's input type, so both results can reach that mapper together.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.functions.BiFunction
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.coupons.CouponsResponse

internal object CouponsCombiner : BiFunction<CouponsResponse, FileUrlsResponse, Pair<CouponsResponse, FileUrlsResponse>> {
    override fun apply(res1: CouponsResponse, res2: FileUrlsResponse): Pair<CouponsResponse, FileUrlsResponse> {
        return Pair(res1, res2)
    }
}
