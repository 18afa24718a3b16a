/*
 * Gson reads this reply's "data" as a nullable string; other fields come from BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class ForgotPasswordOTPResponse (
	@SerializedName("data") val data: String?
): BaseResponse()
