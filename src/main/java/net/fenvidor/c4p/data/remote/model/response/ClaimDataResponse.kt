/*
 * Reply carrying a nullable list of ClaimData entries under data.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ClaimDataResponse(
	@SerializedName("data") val data: List<ClaimData>?
) : BaseResponse()
