/*
 * Holds a paged list of businesses read from JSON by Gson: a status string plus a nested page with
 * its items and paging counts. Every field is nullable, so callers must handle missing keys.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.businesses.Business

data class BusinessesResponse(
    @SerializedName("data")
    val data: Data?,
    @SerializedName("status")
    val status: String?
) {
    /**
     * Describes one page: its page number, the page size limit, the total item count and the total
     * page count.
     */
    data class Data(
        @SerializedName("current_page")
        val currentPage: Int?,
        @SerializedName("items")
        val items: List<Business>?,
        @SerializedName("limit")
        val limit: Int?,
        @SerializedName("total")
        val total: Int?,
        @SerializedName("total_page")
        val totalPage: Int?
    )
}
