package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * Success is told by code 200 (from BaseResponse); data is not read.
 */
data class RemoveCampaignManagerResponse(
    @SerializedName("data")
    val data: Any?
) : BaseResponse()
