package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * A donation paid with a saved payment method. ref_code_uuid is the id of the participant whose
 * code the donor gave, or empty.
 */
data class DonationCardRequest(
    @SerializedName("amount")
    val amount: Long,
    @SerializedName("public_info")
    val isPublicInfor: Boolean,
    @SerializedName("fundraiser")
    val fundraiserId: String,
    @SerializedName("participant")
    val ref_code_uuid: String,
    @SerializedName("payment_method")
    val paymentId: String
)
