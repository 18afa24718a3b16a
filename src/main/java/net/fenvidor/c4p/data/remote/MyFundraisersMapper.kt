/*
 * Sets each fundraiser's statistic to the entry keyed by that fundraiser's id, changing the list
 * items in place. It then re-emits the same FundraisersResponse as a one-item Observable. It takes
 * the Pair from MyFundraisersCombiner.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.Observable
import io.reactivex.functions.Function
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserStatisticResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse

internal object MyFundraisersMapper :
    Function<Pair<FundraisersResponse, FundraiserStatisticResponse>, Observable<FundraisersResponse>> {
    override fun apply(pair: Pair<FundraisersResponse, FundraiserStatisticResponse>): Observable<FundraisersResponse> {
        val fundraisersRes: FundraisersResponse = pair.first
        // Null statistics data falls back to an empty map, which gives every fundraiser a null
        // statistic instead of failing.
        val statistics: HashMap<String, FundraiserStatisticResponse.FundraiserStatistic> = pair.second.data ?: hashMapOf()
        val updatedFundraisers = mutableListOf<Fundraiser>()

        // Fundraisers whose id has no key in the map get null. If data exists while items is null,
        // items ends up as an empty list.
        fundraisersRes.data?.items.orEmpty().forEach { fundraiser ->
            fundraiser.statistic = statistics.filterKeys { it == fundraiser.id }.values.firstOrNull()
            updatedFundraisers.add(fundraiser)
        }

        fundraisersRes.data?.items = updatedFundraisers

        return Observable.just(fundraisersRes)
    }
}
