/*
 * Sets the detail's statistic from the statistics map, then re-emits the same response as a
 * one-item Observable. It takes the Pair built by FundraiserDetailCombiner.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.Observable
import io.reactivex.functions.Function
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserDetailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserStatisticResponse

internal object FundraiserDetailMapper :
    Function<Pair<FundraiserDetailResponse, FundraiserStatisticResponse>, Observable<FundraiserDetailResponse>> {
    override fun apply(pair: Pair<FundraiserDetailResponse, FundraiserStatisticResponse>): Observable<FundraiserDetailResponse> {
        val fundraiserDetailRes: FundraiserDetailResponse = pair.first
        val statistics: HashMap<String, FundraiserStatisticResponse.FundraiserStatistic> = pair.second.data ?: hashMapOf()

        // Unlike the list mappers, this matches on each statistic's own id field rather than on
        // the map key. No match, or null data, leaves statistic null.
        fundraiserDetailRes.data?.statistic = statistics.values.firstOrNull { it.id == fundraiserDetailRes.data?.id }

        return Observable.just(fundraiserDetailRes)
    }
}
