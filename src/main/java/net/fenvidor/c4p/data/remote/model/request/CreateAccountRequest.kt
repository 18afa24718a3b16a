package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * Either email or phone_number is given; ref_code is the referring user's code, if any. Null
 * fields are left out of the JSON.
 */
data class CreateAccountRequest(
    @SerializedName("first_name")
    val first_name: String,
    @SerializedName("last_name")
    val last_name: String,
    @SerializedName("email")
    val email: String?,
    @SerializedName("phone_number")
    val phone_number: String?,
    @SerializedName("password")
    val password: String,
    @SerializedName("device_id")
    val device_id: String?,
    @SerializedName("device_token")
    val device_token: String?,
    @SerializedName("language")
    val language: String,
    @SerializedName("ref_code")
    val ref_code: String?
)
