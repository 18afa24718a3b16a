/*
 * Wraps a Fundraiser under "data" with status and code, all nullable, without extending
 * BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class FundraiserDetailResponse (
	@SerializedName("data") val data: Fundraiser?,
	@SerializedName("status") val status: String?,
	@SerializedName("code") val code: Int?
)
