/*
 * Parses a response whose "data" array lists DonatePayment items, or is null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class PaymentsResponse(
    @SerializedName("data") val data: List<DonatePayment>?
): BaseResponse()
