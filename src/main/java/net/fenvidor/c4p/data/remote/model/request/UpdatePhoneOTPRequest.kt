/*
 * Request body carrying one otp string, which Gson serializes under the key "otp".
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class UpdatePhoneOTPRequest (
    @SerializedName("otp")
    val otp: String
)
