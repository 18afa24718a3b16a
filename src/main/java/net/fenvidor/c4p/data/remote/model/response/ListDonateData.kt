/*
 * Holds one page of donation items and the current page number, if sent.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ListDonateData(
    @SerializedName("items") val items: List<DonateData>,
    @SerializedName("current_page") val currentPage: Int?
)
