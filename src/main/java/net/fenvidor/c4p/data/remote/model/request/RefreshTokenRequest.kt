/*
 * Gson body sending one refresh token; the annotation keeps the "refresh_token" key while the
 * property stays camelCase.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String
)
