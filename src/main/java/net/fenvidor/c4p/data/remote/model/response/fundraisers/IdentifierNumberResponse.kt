/*
 * Holds an optional error message and an integer status code, read from the error and status keys.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class IdentifierNumberResponse(
    @SerializedName("error")
    val error: String?,
    @SerializedName("status")
    val status: Int?
)
