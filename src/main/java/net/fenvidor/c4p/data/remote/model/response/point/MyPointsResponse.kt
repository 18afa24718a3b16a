/*
 * Wraps the points summary under the JSON key data, alongside whatever BaseResponse declares.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class MyPointsResponse(
    @SerializedName("data")
    val data: PointsData?
) : BaseResponse()
