/*
 * The only parameter has a default, so a missing "data" yields 0.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class NotificationsNumberResponse(
    @SerializedName("data") val data: Int = 0
)
