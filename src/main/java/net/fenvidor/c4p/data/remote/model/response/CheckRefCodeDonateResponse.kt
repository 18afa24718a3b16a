/*
 * Reply for a referral code check, carrying RefCodeData under data.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class CheckRefCodeDonateResponse(
	@SerializedName("data") val data: RefCodeData?
) : BaseResponse()
