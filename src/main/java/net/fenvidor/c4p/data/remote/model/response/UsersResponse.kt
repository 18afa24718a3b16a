/*
 * Extends BaseResponse, carrying one UsersItemList page under "data", which may be null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class UsersResponse(
    @SerializedName("data")
    val `data`: UsersItemList?
) : BaseResponse()
