/*
 * Gson reads one page of coupons, with the items under "data" beside the total, limit and page
 * counters.
 */
package net.fenvidor.c4p.data.remote.model.response.coupons

import com.google.gson.annotations.SerializedName

data class CouponsResponse(
    @SerializedName("data")
    val data: Data?,
    @SerializedName("total")
    val total: Int,
    @SerializedName("total_page")
    val totalPage: Double,
    @SerializedName("limit")
    val limit: Int,

    @SerializedName("current_page")
    val currentPage: Int
) {

    /**
     * Both this wrapper and its item list may be null.
     */
    data class Data(
        @SerializedName("items")
        var items: List<Coupon>?
    )
}
