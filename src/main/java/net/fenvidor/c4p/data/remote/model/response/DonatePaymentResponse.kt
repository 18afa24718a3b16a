/*
 * Wraps a single DonatePayment with a status string, integer code and optional BaseError, without
 * extending BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class DonatePaymentResponse (
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: DonatePayment?,
    @SerializedName("code") val code: Int,
    @SerializedName("error") val error: BaseError?
    )
