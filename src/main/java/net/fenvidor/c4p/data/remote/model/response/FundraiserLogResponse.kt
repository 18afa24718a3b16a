/*
 * Carries a single optional fundraiser log under data, together with the BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserLog

data class FundraiserLogResponse(
        @SerializedName("data")
        val data: FundraiserLog?
) : BaseResponse()
