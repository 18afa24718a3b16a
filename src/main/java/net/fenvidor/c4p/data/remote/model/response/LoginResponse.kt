/*
 * Reads the login reply: JSON "token" becomes accessToken and "refresh_token" becomes
 * refreshToken, both nullable.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

class LoginResponse(
    @SerializedName("token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?
) : BaseResponse()
