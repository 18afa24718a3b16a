/*
 * Gson fills this reply from JSON: "data" may hold any JSON value, beside BaseResponse's fields.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class ForgotPasswordNewPassResponse (
	@SerializedName("data") val data: Any?
): BaseResponse()
