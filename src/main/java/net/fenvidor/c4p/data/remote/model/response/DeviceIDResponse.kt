package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * No field of data is read.
 */
data class DeviceIDResponse(
    @SerializedName("data")
    val data: Any?
) : BaseResponse()
