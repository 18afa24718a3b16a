/*
 * Gson model of one donation. The fundraiser it went to and the donor who made it are nested
 * inside it; either may be null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

/**
 * One donation. status is SUCCEEDED, PENDING or FAILED; point is what the donor earned with it.
 */
data class DonateData(
    @SerializedName("id")
    val id: String?,
    @SerializedName("amount")
    val amount: Double?,
    @SerializedName("point")
    val point: Double,
    @SerializedName("public_info")
    val public_info: Boolean?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("fundraiser")
    val fundraiser: Fundraiser?,
    @SerializedName("donor")
    val donor: Donor?
) {
    /**
     * The donor as the donation lists them; any of these fields may be null.
     */
    data class Donor(
        @SerializedName("id")
        val id: String?,
        @SerializedName("first_name")
        val first_name: String?,
        @SerializedName("last_name")
        val last_name: String?,
        @SerializedName("photo_id")
        val photo_id: String?
    ) {
        /**
         * Null names are skipped: first "X" and last "Y" give "X Y", first "X" and last null give
         * "X", and both null give an empty string.
         */
        val fullName: String
            get() = listOfNotNull(first_name, last_name).joinToString(" ")
    }
}
