/*
 * Gson model wrapping a single nullable Deal under data, extending BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.deals.Deal

data class DealDataResponse(
    @SerializedName("data")
    val data: Deal?
) : BaseResponse()
