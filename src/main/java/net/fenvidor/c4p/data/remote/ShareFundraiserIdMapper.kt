/*
 * Maps a Retrofit Response with no body to its HTTP status code and ignores everything else.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.functions.Function
import retrofit2.Response

internal object ShareFundraiserIdMapper : Function<Response<Unit>, Int> {
    override fun apply(response: Response<Unit>): Int {
        return response.code()
    }
}
