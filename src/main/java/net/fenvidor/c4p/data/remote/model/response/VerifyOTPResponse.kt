/*
 * Extends BaseResponse with an untyped, nullable "data" payload.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class VerifyOTPResponse(
    @SerializedName("data")
    val `data`: Any?
) : BaseResponse()
