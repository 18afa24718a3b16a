/*
 * Holds one page of donor entries with total, limit and page counters; items may be null, so check
 * it before iterating.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserDonors(
        @SerializedName("items")
        var items: List<FundraiserDonorItemList>?,

        @SerializedName("total")
        val total: Int,

        @SerializedName("total_page")
        val total_page: Double,

        @SerializedName("limit")
        val limit: Int,

        @SerializedName("current_page")
        val current_page: Int

)
