/*
 * Models an error body that may carry a code, a structured BaseError, one message or a list of
 * messages.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ErrorsResponse(
    @SerializedName("code") val code: Int? = null,
    @SerializedName("error") val error: BaseError?,
    @SerializedName("message") val message: String?,
    @SerializedName("messages") val messages: List<String>?
)
