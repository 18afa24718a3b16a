/*
 * Carries username, password, device_id and device_token strings, which Gson writes under the
 * same-named keys, and none of them may be null in Kotlin.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("username")
    val username: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("device_id")
    val device_id: String,
    @SerializedName("device_token")
    val device_token: String
)
