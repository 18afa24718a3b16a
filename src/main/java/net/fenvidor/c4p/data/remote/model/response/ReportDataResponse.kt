/*
 * Gson model whose "data" payload stays untyped (Any?), extending BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ReportDataResponse(
    @SerializedName("data")
    var data: Any?
) : BaseResponse()
