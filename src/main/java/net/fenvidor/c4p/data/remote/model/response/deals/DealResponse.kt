/*
 * Wraps a paged deals reply from the server: a status string plus an optional Data block.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import com.google.gson.annotations.SerializedName

data class DealResponse(
    @SerializedName("data") val data: Data?,
    @SerializedName("status") val status: String?
) {
    /**
     * Holds one page of deals with its paging counters; totalPage is typed Double, unlike the Int
     * counters.
     */
    data class Data(
        @SerializedName("current_page") val currentPage: Int,
        @SerializedName("items") val items: List<Deal>?,
        @SerializedName("limit") val limit: Int,
        @SerializedName("total") val total: Int,
        @SerializedName("total_page") val totalPage: Double,
    )
}
