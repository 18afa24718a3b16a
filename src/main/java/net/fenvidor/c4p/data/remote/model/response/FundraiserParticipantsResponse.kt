/*
 * Carries optional fundraiser participant details under the JSON key data, plus BaseResponse
 * fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipants

data class FundraiserParticipantsResponse(
        @SerializedName("data")
        val data: FundraiserParticipants?
) : BaseResponse()
