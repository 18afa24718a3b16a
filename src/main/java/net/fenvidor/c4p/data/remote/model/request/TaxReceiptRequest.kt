/*
 * Request body whose three string fields Gson writes under the JSON keys created_from, created_to
 * and send_to.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class TaxReceiptRequest(
    @SerializedName("created_from")
    val created_from: String,

    @SerializedName("created_to")
    val created_to: String,

    @SerializedName("send_to")
    val send_to: String,
)
