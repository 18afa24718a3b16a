/*
 * Pairs a nullable StripeAccount payload with a nullable BaseError, carrying its own error field
 * instead of extending BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.request.StripeAccount

data class StripeAccountConnectResponse(
    @SerializedName("data")
    val `data`: StripeAccount?,
    @SerializedName("error")
    val error: BaseError?
)
