/*
 * Holds one page of a fundraiser list: the items plus paging figures (current page, limit, total,
 * total pages), wrapped with a status string.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class FundraisersResponse(
    @SerializedName("data")
    val data:  Data?,
    @SerializedName("status")
    val status: String?
) {
    /**
     * items is var, so it can be replaced after parsing.
     */
    data class Data(
        @SerializedName("current_page")
        val currentPage: Int,
        @SerializedName("items")
        var items: List<Fundraiser>?,
        @SerializedName("limit")
        val limit: Int,
        @SerializedName("total")
        val total: Int,
        @SerializedName("total_page")
        val totalPage: Int
    )
}
