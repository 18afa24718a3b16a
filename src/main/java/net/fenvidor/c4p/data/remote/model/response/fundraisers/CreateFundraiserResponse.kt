/*
 * Gson-mapped create-fundraiser reply: data stays untyped, while error nests general messages and
 * per-field messages, covering only the name field.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class CreateFundraiserResponse(
    val data: Any?,
    val error: Error?
) {
    data class Error(
        @SerializedName("field_errors")
        val fieldErrors: FieldErrors?,
        @SerializedName("messages")
        val messages: List<String>?
    )

    data class FieldErrors(
        val name: Name?
    )

    data class Name(
        val messages: List<String>?
    )
}
