package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

/**
 * The fundraiser after its status changed; data.status is its new status.
 */
data class UpdateStatusRespone(
    @SerializedName("data")
    val data: Data?
) : BaseResponse()
