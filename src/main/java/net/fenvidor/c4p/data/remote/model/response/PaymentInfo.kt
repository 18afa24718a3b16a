/*
 * Holds card or bank account details from a payment reply; every JSON field is nullable.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class PaymentInfo(
    @SerializedName("brand") val brand: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("last4") val last4: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("account_holder_name") val account_holder_name: String?,
    @SerializedName("account_holder_type") val account_holder_type: String?,
    @SerializedName("routing_number") val routing_number: String?,
    @SerializedName("bank_account_status") val bank_account_status: String?,
){
    /**
     * Exact, case-sensitive match on "verified", so a null or "Verified" status gives false; it
     * has no backing field, so Gson skips it.
     */
    val bankAccountStatusVerified: Boolean
        get() = bank_account_status.equals("verified")
}
