/*
 * Holds one page of donation items together with the paging counters sent alongside them.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserDonations (
    @SerializedName ("items") var items: MutableList<DonateData>?,
    @SerializedName ("total") val total: Int,
    @SerializedName ("total_page") val total_page: Double,
    @SerializedName ("limit") val limit: Int,
    @SerializedName ("current_page") val current_page: Int
)
