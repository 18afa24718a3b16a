/*
 * Parses an error body whose "messages" array lists the error strings.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class MessageError(
        @SerializedName("messages") val messages: List<String>
)
