/*
 * Reply carrying one Coupon under data, which may be null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon

data class ClaimableResponse(
	@SerializedName("data") val data: Coupon?
) : BaseResponse()
