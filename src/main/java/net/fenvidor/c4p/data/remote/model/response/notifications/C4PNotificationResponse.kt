/*
 * Wraps a reply for a single notification, in which data holds the notification, status the reply
 * status and error a BaseError, and any of these may be null.
 */
package net.fenvidor.c4p.data.remote.model.response.notifications

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseError

data class C4PNotificationResponse (
    @SerializedName("data")
    val data: C4PNotification?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("error")
    val error: BaseError?,
)
