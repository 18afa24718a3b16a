/*
 * One page of T items with its paging counters; Gson maps total_page and current_page onto the
 * camelCase properties.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class APIListResponseData<T>(
    val items: List<T>,
    val total: Int,

    @SerializedName("total_page")
    val totalPage: Int,

    val limit: Int,

    @SerializedName("current_page")
    val currentPage: Int

)
