/*
 * Holds one notification as Gson reads it from JSON, each property filled from the key named in
 * its SerializedName; read is a var, so it can be changed after parsing.
 */
package net.fenvidor.c4p.data.remote.model.response.notifications

import com.google.gson.annotations.SerializedName

data class C4PNotification(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("payload")
    val payload: Map<String, String>?,
    @SerializedName("read")
    var read: Boolean?,
    @SerializedName("type")
    val type: String?,
) {
    /**
     * Builds a notification from id, title and message only, leaving createdAt, payload, read and
     * type null.
     */
    constructor(id: String, title: String?, message: String?) : this(id, title, message, null, null, null, null)
}
