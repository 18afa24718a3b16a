/*
 * Response to a card donation: BaseResponse carries the status, and data holds the donation, or
 * null when the key is absent.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * The donation just made; donor_total_point is the donor's available points after it.
 */
data class DonateCardResponse(
    @SerializedName("data")
    val data: Data?
) : BaseResponse() {
    /**
     * Every field is nullable, because Gson leaves missing keys null.
     */
    data class Data(
        @SerializedName("amount")
        val amount: Double?,
        @SerializedName("status")
        val status: String?,
        @SerializedName("created_at")
        val created_at: String?,
        @SerializedName("donor_total_point")
        val donor_total_point: Double?
    )
}
