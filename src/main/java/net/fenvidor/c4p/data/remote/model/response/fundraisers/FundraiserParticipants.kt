/*
 * Wraps one page of fundraiser participants with its paging counters.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * items may be null and is mutable; totalPage is a Double, unlike the Int counters.
 */
data class FundraiserParticipants(
    @SerializedName("items")
    val items: MutableList<FundraiserParticipantItemList>?,
    @SerializedName("total")
    val total: Int,
    @SerializedName("total_page")
    val totalPage: Double,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("current_page")
    val currentPage: Int
)
