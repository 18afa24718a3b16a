/*
 * One page of users: nullable Profile items plus paging counters, with total_page typed as Double
 * while the others are Int.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class UsersItemList(
    @SerializedName("items")
    var items: MutableList<Profile?>?,
    @SerializedName("total")
    val total: Int,
    @SerializedName("total_page")
    val total_page: Double,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("current_page")
    val current_page: Int
)
