/*
 * Describes one participant row of a fundraiser as Gson parses it.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * It pairs a user with their amounts and points, held as Doubles so both whole and fractional JSON
 * numbers parse.
 */
data class FundraiserParticipantItemList(
    @SerializedName("user")
    val user: UserParticipantFundraiser,

    @SerializedName("raised_amount")
    val raisedAmount: Double,

    @SerializedName("ref_amount")
    val refAmount: Double,

    @SerializedName("point")
    val point: Double,

    @SerializedName("enabled")
    val enabled: Boolean,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("modified_date")
    val modifiedDate: String
)
