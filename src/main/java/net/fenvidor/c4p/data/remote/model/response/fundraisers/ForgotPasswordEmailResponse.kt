/*
 * Forgot-password reply: an untyped data payload plus whatever BaseResponse declares.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class ForgotPasswordEmailResponse (
	@SerializedName("data") val data : Any?
):BaseResponse()
