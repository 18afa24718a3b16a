/*
 * Gson-read OTP error body; if code is missing, Gson leaves the non-null Int at 0.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class ErrorOTPResponse (

	@SerializedName("code") val code : Int,
	@SerializedName("error") val error : List<String>?,
	@SerializedName("error_code") val error_code : String?
)
