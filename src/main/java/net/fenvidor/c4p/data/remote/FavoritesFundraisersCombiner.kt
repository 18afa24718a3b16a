/*
 * Pairs a fundraisers response with a statistics response without changing either. Its Pair output
 * is exactly the input type of FavoritesFundraisersMapper, so both results can reach that mapper
 * together.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.functions.BiFunction
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserStatisticResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse

internal object FavoritesFundraisersCombiner :
    BiFunction<FundraisersResponse, FundraiserStatisticResponse, Pair<FundraisersResponse, FundraiserStatisticResponse>> {
    override fun apply(
        fundraisersRes: FundraisersResponse,
        statsRes: FundraiserStatisticResponse
    ): Pair<FundraisersResponse, FundraiserStatisticResponse> {
        return Pair(fundraisersRes, statsRes)
    }
}
