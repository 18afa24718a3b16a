/*
 * Request body that Gson writes as the three constructor fields, each under its SerializedName
 * key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * payment_method is CARD or BANK_ACCOUNT; payment_method_id is the token the payment service
 * handed back.
 */
data class DonatePaymentRequest(
    @SerializedName("payment_method")
    val payment_method: String,
    @SerializedName("payment_method_id")
    val payment_method_id: String,
    @SerializedName("save_payment_method")
    val save_payment_method: Boolean
) {
    /**
     * This is only a getter with no backing field, so Gson leaves it out of the JSON; it mirrors
     * payment_method.
     */
    val type: String
        get() = payment_method
}
