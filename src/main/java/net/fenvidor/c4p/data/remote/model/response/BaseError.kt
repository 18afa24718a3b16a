/*
 * Error body with optional per-field errors and a list of messages; either may be null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class BaseError(
    @SerializedName("field_errors")
    val field_errors: FieldErrors?,

    @SerializedName("messages")
    val messages: List<String>?
)
