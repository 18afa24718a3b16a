/*
 * Models a paged list of notifications as Gson parses it: the outer reply carries a status and an
 * optional Data page that holds the items with their paging counts.
 */
package net.fenvidor.c4p.data.remote.model.response.notifications

import com.google.gson.annotations.SerializedName

data class C4PNotificationsResponse (
    @SerializedName("data")
    val data: Data?,
    @SerializedName("status")
    val status: String?,
){
    /**
     * The paging counts are non-null Int except totalPage, which is a Double, and items may be
     * null.
     */
    data class Data(
        @SerializedName("current_page")
        val currentPage: Int,
        @SerializedName("items")
        val items: List<C4PNotification>?,
        @SerializedName("limit")
        val limit: Int,
        @SerializedName("total")
        val total: Int,
        @SerializedName("total_page")
        val totalPage: Double
    )
}
