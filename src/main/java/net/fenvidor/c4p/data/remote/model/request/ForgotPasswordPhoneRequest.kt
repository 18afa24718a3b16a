/*
 * Carries a single non-null phone_number string that Gson writes under the same key name.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ForgotPasswordPhoneRequest(
    @SerializedName("phone_number")
    val phone_number: String
)
