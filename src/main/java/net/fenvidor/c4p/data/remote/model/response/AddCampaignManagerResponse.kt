/*
 * Reply whose data is untyped Any, alongside the shared fields it inherits from BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class AddCampaignManagerResponse(
    @SerializedName("data")
    val data: Any?
) : BaseResponse()
