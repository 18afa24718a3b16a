/*
 * Gson body that pairs a code string with a phone_number string, both non-null.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ForgotPasswordOTPRequest(
    @SerializedName("code")
    val code: String,
    @SerializedName("phone_number")
    val phone_number: String
)
