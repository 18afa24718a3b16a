/*
 * Holds four non-null strings that Gson writes under snake_case JSON keys such as fundraiser_id,
 * send_to and order_by.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ExportFundraiserStatRequest(
    @SerializedName("fundraiser_id")
    val fundraiserId: String,
    @SerializedName("send_to")
    val sendTo: String,
    @SerializedName("order_by")
    val orderBy: String,
    @SerializedName("order_type")
    val orderType: String
)
