/*
 * Gson model with an untyped, nullable "data" payload, extending BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ShareFundraiserIdDataResponse(
    @SerializedName("data")
    val `data`: Any?
) : BaseResponse()
