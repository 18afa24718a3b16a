/*
 * Gson response carrying an access token, a refresh token and the user, each nullable, plus the
 * fields from BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class CreateAccountOTPResponse(
        @SerializedName("token") val token: String?,
        @SerializedName("refresh_token") val refresh_token: String?,
        @SerializedName("user") val user: UserOTP?
) : BaseResponse()
