package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * Sent at logout with enabled false, so the device gets no more pushes for this user.
 */
data class DeviceIDLogoutRequest(
    @SerializedName("device_id")
    val device_id: String,
    @SerializedName("enabled")
    val enabled: Boolean
)
