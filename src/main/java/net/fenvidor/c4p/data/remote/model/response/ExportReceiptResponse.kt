/*
 * Extends BaseResponse; data is typed Any, so Gson yields untyped maps, lists or primitives.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ExportReceiptResponse (
    @SerializedName("data") val data: Any?
) : BaseResponse()
