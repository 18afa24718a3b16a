/*
 * Token pair read from the JSON keys token and refresh_token; both are nullable, so either may be
 * absent.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ActivationCodeResponse (
    @SerializedName("token")
    val accessToken: String?,

    @SerializedName("refresh_token")
    val refreshToken: String?
)
