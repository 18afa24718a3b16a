package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * Registers this device's push token for the signed-in user.
 */
data class DeviceIDRequest(
    @SerializedName("device_id")
    val device_id: String,
    @SerializedName("device_token")
    val device_token: String
)
