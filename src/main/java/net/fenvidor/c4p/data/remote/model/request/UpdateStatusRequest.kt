/*
 * Request body with a required status string and a reason that may be null.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class UpdateStatusRequest (
    @SerializedName("status")
    val status: String,

    @SerializedName("reason")
    val reason: String?
)
