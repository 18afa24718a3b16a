/*
 * Carries one page of ItemPoint entries with the page number, limit, total and total page counts,
 * each null when its key is absent.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

data class PointHistory(

    @SerializedName("current_page")
    val currentPage: Int?,

    @SerializedName("items")
    val items: List<ItemPoint>?,

    @SerializedName("limit")
    val limit: Int?,

    @SerializedName("total")
    val total: Int?,

    @SerializedName("total_page")
    val totalPage: Int?
)
