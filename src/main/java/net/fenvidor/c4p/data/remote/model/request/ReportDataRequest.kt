/*
 * Gson body for a report that pairs a message text with a fundraiser identifier string.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ReportDataRequest(
    @SerializedName("message")
    val message: String,
    @SerializedName("fundraiser")
    val fundraiser: String
)
