/*
 * Models one payment record as Gson reads it, nesting a PaymentInfo object under the payment_info
 * key.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * Only id is declared non-nullable.
 */
data class DonatePayment(
    @SerializedName("payment_info") val payment_info: PaymentInfo?,
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("created_at") val created_at: String?,
    )
