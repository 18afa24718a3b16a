/*
 * Bundles object_type, object_id and content strings with a files list for Gson, and files is the
 * only field that may be null.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class LogRequest(
    @SerializedName("object_type")
    val object_type: String,
    @SerializedName("object_id")
    val object_id: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("files")
    val files: List<String>?
)
