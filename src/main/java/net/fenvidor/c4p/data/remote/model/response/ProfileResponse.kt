package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * data is null when the server refused the request; error then says why.
 */
data class ProfileResponse(
    @SerializedName("data")
    val data: Profile?
) : BaseResponse()
