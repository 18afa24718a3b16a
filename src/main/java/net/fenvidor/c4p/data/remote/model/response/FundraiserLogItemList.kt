/*
 * Holds one page of fundraiser log entries with total, limit and page counters; the list is
 * mutable and may be null, so check it before use.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserLog

data class FundraiserLogItemList(

        @SerializedName("items")
        val items: MutableList<FundraiserLog>?,

        @SerializedName("total")
        val total: Int,

        @SerializedName("total_page")
        val total_page: Double,

        @SerializedName("limit")
        val limit: Int,

        @SerializedName("current_page")
        val current_page: Int

)
