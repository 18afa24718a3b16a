/*
 * Reply whose data is a nullable Boolean, plus the shared BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class BooleanResponse(
    @SerializedName("data")
    val data: Boolean?
) : BaseResponse()
