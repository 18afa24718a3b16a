/*
 * Gson maps an account deletion reply into this class: an untyped "data" payload, a BaseError
 * under "error" and a numeric "code".
 */
package net.fenvidor.c4p.data.remote.model.response.account

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.BaseError

data class DeleteAccountResponse(
    @SerializedName("data")
    val data: Any?,
    @SerializedName("error")
    val error: BaseError?,
    @SerializedName("code")
    val code: Int?,
)
