/*
 * Pairs a fundraiser detail response with a statistics response without changing either. Its
 * output matches FundraiserDetailMapper's input type, so both results can be handed to that mapper
 * together.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.functions.BiFunction
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserDetailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserStatisticResponse

internal object FundraiserDetailCombiner :
    BiFunction<FundraiserDetailResponse, FundraiserStatisticResponse, Pair<FundraiserDetailResponse, FundraiserStatisticResponse>> {
    override fun apply(
        fundraisersRes: FundraiserDetailResponse,
        statsRes: FundraiserStatisticResponse
    ): Pair<FundraiserDetailResponse, FundraiserStatisticResponse> {
        return Pair(fundraisersRes, statsRes)
    }
}
